/*
 * Starts the app through AppEntrance against the driver's server and checks where each start
 * lands: registration and a session, the main form and its drawer, repeated cold starts, a denied
 * location request, the passcode panel, and report and favorite deep links. setUp aims the driver
 * at the SOAP address, and the main-form tests switch to the REST base URL before launching.
 * AppConfig keeps saved values between tests, so tearDown resets and saves the passcode, main form
 * and tag-scanning flag before stopping the driver. settled is the usual wait: any activity other
 * than the entrance that is not busy.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEntranceTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
        // SOAP by default; a test may call useServer again before launch to switch addresses.
        driver.useServer(driver.server.getSoapUrl());
    }

    @After
    public void tearDown() {
        // the settings store outlives the test in this process
        AppConfig.getInstance().setPasscode("");
        AppConfig.getInstance().setMainFormReportCode("");
        AppConfig.getInstance().setEnableRTagScanning(false);
        // Saved, so the reset values and not only the in-memory ones reach the next test.
        AppConfig.getInstance().saveAppConfig(driver.app);
        driver.stop();
    }

    private static boolean settled(Activity a) {
        // Casts every non-entrance activity to BaseActivity, so each screen reached must extend
        // it.
        return !(a instanceof AppEntrance) && !((BaseActivity) a).isBusy();
    }

    private boolean hasSession(String deviceId) {
        // Matches sessions by device id, so a session opened under another id does not count.
        return driver.server.getSessions().values().stream().anyMatch(s -> deviceId.equals(s.deviceId));
    }

    @Test
    public void freshStartRegistersOpensSessionAndShowsMainMenu() throws Exception {
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        String deviceId = AppConfig.getInstance().getDeviceId();
        // Three conditions must hold together: a settled screen, a server session for this device,
        // and the Reports label on screen.
        driver.follow(20000, a -> settled(a) && hasSession(deviceId)
                && driver.visibleTexts().contains(driver.app.getString(R.string.reports)));

        assertTrue(driver.current instanceof NavigationScreen);
        // Registration is checked in the server's device list, apart from the session.
        assertTrue(driver.server.getDevices().stream().anyMatch(d -> deviceId.equals(d.deviceId)));
        assertTrue(hasSession(deviceId));
        assertTrue(driver.visibleTexts().contains(driver.app.getString(R.string.reports)));
    }

    @Test
    public void mainFormOpensOnAFreshStartWithItsDrawer() throws Exception {
        driver.server.getState().getUsers().get(0).defaultMainForm = "VISIT"; // DEMO, the user of new devices
        driver.useServer(driver.server.getBaseUrl()); // the REST address, as the form tests use
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // Waits for the form's title text as well as its class, so its layout is built.
        driver.follow(30000, a -> a instanceof ReportInScreen && driver.visibleTexts().contains("Customer visit"));
        assertTrue(driver.current instanceof ReportInScreen);
        assertEquals("VISIT", AppConfig.getInstance().getMainFormReportCode());
        // the drawer, with the messages' badge once the counts are in
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) driver.current.findViewById(android.R.id.content)).getChildAt(0);
        // Opened without animation, so its items are laid out at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The badge text 2 arrives only after the message counts are fetched, so it gets its own
        // wait.
        driver.follow(15000, a -> driver.visibleTexts().contains("2"));
        assertTrue(driver.visibleTexts().containsAll(List.of(driver.app.getString(R.string.reports), driver.app.getString(R.string.messaging), "2")));
    }

    @Test
    public void mainFormOpensWithAllItsFieldsOnEachLaterColdStart() throws Exception {
        driver.server.getState().getUsers().get(0).defaultMainForm = "VISIT"; // as ALICE's
        driver.useServer(driver.server.getBaseUrl());
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        driver.follow(30000, a -> a instanceof ReportInScreen && driver.visibleTexts().contains("Customer visit"));
        // Four more cold starts; before the last, the server's sessions expire, so that start has
        // to open a new one.
        for (int start = 0; start < 4; start++) {
            if (start == 3) driver.server.expireSessions(); // the server restarted
            driver.home(); // the process ends: the stored settings and store are kept, nothing else
            Thread.sleep(1500); // its last calls end (the looper stays, so it never counts as in the background)
            WebServiceUtil.getInstance().setServiceUrl(null);
            WebServiceUtil.getInstance().setSessionId("");
            // Clearing the service URL, session id and initialized flag drops the in-memory state
            // a new process would not have, while AppConfig and Realm stay.
            RFormUtil.setInitialized(false);
            driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
            driver.follow(30000, a -> a instanceof ReportInScreen && ((ReportInScreen) a).getCurrentRecord() != null);
            // Each start must show all three field labels, not just the form's title.
            assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().containsAll(List.of("Customer", "Notes", "Visit lines")));
        }
    }

    @Test
    public void deniedBackgroundLocationForTagScanningStillOpensMainMenu() throws Exception {
        AppConfig.getInstance().setEnableRTagScanning(true);
        AppConfig.getInstance().saveAppConfig(driver.app);
        // Bluetooth LE, an enabled adapter and GPS make the device able to scan, so the location
        // question is reached.
        Shadows.shadowOf(driver.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(driver.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity entrance = driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // the privacy question, answered OK, then the system's request is denied
        driver.follow(20000, a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // button1 is the dialog's positive button, the OK of the privacy question.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The denial goes straight to the entrance's permission callback, since no system prompt
        // is answered here.
        entrance.onRequestPermissionsResult(2002, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        driver.follow(20000, AppEntranceTest::settled);
        assertTrue(driver.current instanceof NavigationScreen);
    }

    @Test
    public void passcodePanelRefusesWrongPasscodeAndUnlocksWithRightOne() throws Exception {
        AppConfig.getInstance().setPasscode("2468");
        AppConfig.getInstance().saveAppConfig(driver.app);
        Activity entrance = driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // With a passcode stored, the unlock panel must be visible at start.
        View panel = entrance.findViewById(R.id.LinearLayout_Splach_Unchain);
        EditText passcode = entrance.findViewById(R.id.EditText_Splach_Unchain);
        assertEquals(View.VISIBLE, panel.getVisibility());

        passcode.setText("1357");
        entrance.findViewById(R.id.Button_Splach_Unchain).performClick();
        // A 1.5 s wait with an always-false predicate shows the wrong code keeps the app on the
        // entrance.
        driver.follow(1500, a -> false);
        assertTrue(driver.current instanceof AppEntrance);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(driver.app.getString(R.string.Alert_PasswordWrong),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // Dismissed so the next dialog check does not see this alert.
        alert.dismiss();
        passcode.setText("2468"); // the right passcode presses Unlock by itself
        driver.follow(20000, AppEntranceTest::settled);
        // The panel is gone once the right code unlocks.
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(driver.current instanceof NavigationScreen);
    }

    @Test
    public void reportCodeDeepLinkOpensThatReport() throws Exception {
        // Without key fields the link opens the report's options screen.
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_VIEW, Uri.parse("reportnow://open?REPORTCODE=VISIT")));
        driver.follow(20000, AppEntranceTest::settled);
        assertTrue(driver.current instanceof ReportOptionsScreen);
        assertEquals("VISIT", driver.current.getIntent().getStringExtra("Report_Code"));

        // with key fields the form opens on that record
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("reportnow://open?REPORTCODE=VISIT&FIELD_VISIT_NO=V0001")));
        // Waits only until the entrance is left, not for settled, since the form may still be
        // loading.
        driver.follow(20000, a -> !(a instanceof AppEntrance));
        assertTrue(driver.current instanceof ReportInScreen);
        assertEquals("VISIT", driver.current.getIntent().getStringExtra("Report_Code"));
        // The FIELD_ prefix is dropped, and the key field becomes a one-entry JSON object in
        // PRIMARY KEY.
        assertEquals("{\"VISIT_NO\":\"V0001\"}", driver.current.getIntent().getStringExtra("PRIMARY KEY"));
    }

    @Test
    public void favoriteCodeDeepLinkOpensThatFavoritesOptionsAlone() throws Exception {
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_VIEW, Uri.parse("reportnow://open?FAVORITECODE=FAV1")));
        driver.follow(20000, AppEntranceTest::settled);
        assertTrue(driver.current instanceof ReportOptionsScreen);
        // The favorite arrives as a parcelable RnElement, and FAV1 carries the report code SALES.
        RnElement favorite = driver.current.getIntent().getParcelableExtra("REPORT_ELEMENT");
        assertEquals("FAV1 SALES", favorite.getFavorCode() + " " + favorite.getReportCode());
    }
}
