/*
 * Exercises three media widgets of a record form against the local server: an image field, a file
 * field and an audio field. The test first stores a PNG as the PHOTO binary of one record, opens
 * ReportInScreen on that record, and registers app handlers so the widgets' intents can resolve.
 * Each picker flow clicks a widget button and then answers the screen's last activity-for-result
 * request through pick. The PNG bytes and the files in the cache directory are the expected
 * contents in every assertion.
 */
package com.solledex.rForm.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import app.files.JsonHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaFieldsTest {
    /**
     * Created in setUp and stopped in tearDown, so each test has its own server, and its screens
     * end before the next test starts.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // The app is pointed at the server's REST base URL before it starts, so the session that
        // startWithSession waits for is one that this server issued.
        driver.useServer(driver.server.getBaseUrl()).startWithSession();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Another app on the device answers the intent (gallery, file picker, viewer). */
    private void install(String action, String type, String scheme) throws Exception {
        // The component name only has to differ per action. The activity is registered before its
        // filter, because the filter is attached to that component.
        ComponentName app = new ComponentName("org.example", "org.example." + action);
        Shadows.shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        // With a null scheme, the filter matches on MIME type alone. The view handler also
        // requires the content scheme.
        if (scheme != null) filter.addDataScheme(scheme);
        Shadows.shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The user picks the file in the app that the view's picker request opened. */
    private void pick(Activity screen, File file) {
        // Takes the newest request that the screen started for a result, so call this only after a
        // widget button has started one.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // Replying with the request's own intent lets the screen route the result back to the
        // request the widget made. The returned data is a file URI for the cache copy.
        Shadows.shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void photoPickedAndClearedServerFileOpenedAudioPickKept() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 RGB image encoded as PNG. Its bytes are uploaded here and compared
        // later with the downloaded file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        LinkedHashMap<String, String> visit1 = new LinkedHashMap<>();
        visit1.put("VISIT_NO", "1");
        // Stores the image, as Base64 text, as the PHOTO binary of the VISIT record whose VISIT_NO
        // is 1, so the record has a server file before the form opens.
        WebServiceUtil.getInstance().updateFormRecordBinary("VISIT", RFormUtil.buildReportOptionsXml(visit1), "PHOTO",
                "shop-front.png", Base64.getEncoder().encodeToString(png.toByteArray()));
        driver.launch(ReportInScreen.class, new Intent(driver.app, ReportInScreen.class)
                .putExtra("Report_Code", "VISIT").putExtra("LANGUAGE", AppConfig.getInstance().getLanguage()).putExtra("PRIMARY KEY", "{\"VISIT_NO\":\"1\"}"));
        // Waits until the record is loaded, the screen is no longer busy and the PHOTO widget
        // exists, because every later step reads that widget.
        driver.follow(20000, a -> ((ReportInScreen) a).getCurrentRecord() != null && !((ReportInScreen) a).isBusy()
                && ((ReportInScreen) a).getWidgetMap().get("PHOTO") != null);
        ReportInScreen screen = (ReportInScreen) driver.current;
        // Handlers for the three intents used below: picking an image, getting audio content, and
        // viewing a content image.
        install(Intent.ACTION_PICK, "image/*", null);
        install(Intent.ACTION_GET_CONTENT, "audio/*", null);
        install(Intent.ACTION_VIEW, "image/*", "content");
        // The file to be picked sits in the cache directory under the same name as the server
        // file.
        File picked = new File(driver.app.getCacheDir(), "shop-front.png");
        Files.write(picked.toPath(), png.toByteArray());

        // photo picked from the gallery: a WEBP temp file; cleared: no value, no file
        ImageColumnView photo = (ImageColumnView) screen.getWidgetMap().get("PHOTO");
        photo.findViewById(R.id.libraryButton).performClick();
        pick(screen, picked);
        // Polls for up to 5 s, idling the looper each round, until the value is a path ending in
        // .webp.
        driver.follow(5000, a -> photo.getCurrentValue().endsWith(".webp"));
        File webp = new File(photo.getCurrentValue());
        assertTrue(webp.length() > 0);
        // Clearing must both reset the value to null and delete the temporary file that was
        // checked above.
        photo.findViewById(R.id.clearButton).performClick();
        assertNull(photo.getCurrentValue());
        assertFalse(webp.exists());

        // a file field opens the record's server file, downloaded with Action=loadbinary
        BinaryFieldView file = new BinaryFieldView(screen, photo.getColumn());
        ((ViewGroup) photo.getParent()).addView(file);
        // The value is the record's stored PHOTO database value, so opening it makes the widget
        // fetch the file from the server.
        file.setCurrentValue(screen.getCurrentRecord().getField("PHOTO").getDbValue());
        file.setFileName("shop-front.png");
        file.findViewById(R.id.fileIconButton).performClick();
        Intent view = null;
        // Polls up to 100 times, each round idling the main looper 100 ms and sleeping 50 ms,
        // until the screen has started an activity. If none starts, view stays null.
        for (int i = 0; i < 100 && view == null; i++, Thread.sleep(50)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The server's call log records each request as method, handler and action.
        assertTrue(driver.server.getCallLog().contains("GET RForm_File.ashx loadbinary"));
        String shared = view.getData().getPath(); // /external_files/<path in the external files>
        assertTrue(shared.endsWith("/shop-front.png"));
        // Drops the first path segment and resolves the rest under the external files directory.
        // For example, /external_files/a/shop-front.png gives /a/shop-front.png, which is then
        // read as a/shop-front.png under that directory.
        File opened = new File(driver.app.getExternalFilesDir(null), shared.substring(shared.indexOf('/', 1)));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(opened.toPath()));

        // an audio file picked from the library becomes the value, and its copy is kept
        Column voice = Column.fromJson(JsonHelper.getMapper().readTree("{\"Key\":\"VOICE\",\"Type\":62,\"Width\":300,\"Height\":60}"));
        voice.setBand(photo.getColumn().getBand());
        RFormAudioView audio = new RFormAudioView(screen, voice);
        ((ViewGroup) photo.getParent()).addView(audio);
        File memo = new File(driver.app.getCacheDir(), "memo.m4a");
        // The test needs only these exact bytes, to compare with the copy.
        Files.write(memo.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        audio.findViewById(R.id.libraryButton).performClick();
        pick(screen, memo);
        driver.follow(5000, a -> audio.getCurrentValue() != null);
        assertTrue(audio.getCurrentValue().endsWith(".m4a"));
        // The value is a new file path, and that file's bytes must equal the picked file's bytes.
        assertArrayEquals(Files.readAllBytes(memo.toPath()), Files.readAllBytes(new File(audio.getCurrentValue()).toPath()));
    }
}
