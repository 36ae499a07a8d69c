package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RealmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalServer;

import java.util.function.Consumer;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {
    private AppDriver driver;
    private LocalServer oldServer;
    private Activity screen;

    @Before
    public void setUp() {
        driver = new AppDriver();
        // the app was set up for another server; the user types this one's URL
        oldServer = LocalServer.start(0);
        // both SOAP-only servers: the typed URL is the one kept
        oldServer.setSoapWebClientPath(false);
        driver.server.setSoapWebClientPath(false);
        driver.useServer(oldServer.getSoapUrl());
        // opened as NavigationScreen opens it
        screen = driver.launch(SettingScreen.class,
                new Intent(driver.app, SettingScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @After
    public void tearDown() {
        driver.stop();
        oldServer.stop();
    }

    private AppConfig stored() {
        AppConfig.getInstance().loadFromPreferences(driver.app);
        return AppConfig.getInstance();
    }

    private String passcode(int button, String first, String second) {
        ((EditText) screen.findViewById(R.id.EditText_Setting_Chain)).setText(first);
        ((EditText) screen.findViewById(R.id.EditText_Setting_ConfirmChain)).setText(second);
        screen.findViewById(button).performClick();
        return stored().getPasscode();
    }

    @Test
    public void registeringTypedUrlRegistersDeviceOpensSessionAndStoresUrl() throws Exception {
        String deviceId = AppConfig.getInstance().getDeviceId();
        String url = driver.server.getSoapUrl();
        ((EditText) screen.findViewById(R.id.EditText_URL)).setText(url + "/");
        screen.findViewById(R.id.Button_Register).performClick();
        driver.follow(20000, a -> a instanceof NavigationScreen && !((BaseActivity) a).isBusy());

        assertTrue(driver.current instanceof NavigationScreen);
        assertTrue(driver.server.getDevices().stream().anyMatch(d -> deviceId.equals(d.deviceId)));
        assertTrue(driver.server.getSessions().values().stream().anyMatch(s -> deviceId.equals(s.deviceId)));
        assertTrue(url.equalsIgnoreCase(stored().getServiceURL()));
        assertTrue(stored().isRegistered());
        // the server's rTag pairing profile is kept for tag scanning
        try (Realm realm = RealmUtil.getRealmInstance()) {
            assertEquals("RTAG-01", RealmUtil.getRTagProfileEntity(realm, driver.server.getBaseUrl(), 1, 2).getBleName());
        }
    }

    @Test
    public void passcodeIsSetOnlyWhenValidAndCancelledOnlyWithTheRightOne() {
        int set = R.id.Button_Setting_SetChain;
        int cancel = R.id.Button_Setting_CancelChain;
        assertEquals("", passcode(set, "12", "12"));
        assertEquals("", passcode(set, "1234", "1235"));
        assertEquals("1234", passcode(set, "1234", "1234"));
        assertEquals("1234", passcode(cancel, "9999", "9999"));
        assertEquals("", passcode(cancel, "1234", "1234"));
    }

    /** Clicks the field, types the text into the number picker it opens and presses OK. */
    static void pick(Activity screen, int field, String text) {
        inPicker(screen, field, box -> box.setText(text));
    }

    /** Clicks the field, lets the typing act on the box of the number picker it opens and presses OK. */
    private static void inPicker(Activity screen, int field, Consumer<EditText> typing) {
        screen.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        typing.accept((EditText) ((ViewGroup) dialog.findViewById(R.id.increment).getParent()).getChildAt(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the field, presses the keys after the text of the number picker it opens and presses OK. */
    static void typeKeys(Activity screen, int field, int... keys) {
        inPicker(screen, field, box -> {
            box.setSelection(box.length());
            for (int key : keys) {
                box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
        });
    }

    @Test
    public void requestTimeoutPickedIsSaved() {
        pick(screen, R.id.EditText_Timeout, "90");

        assertEquals("90", ((EditText) screen.findViewById(R.id.EditText_Timeout)).getText().toString());
        assertEquals(90, stored().getTimeout());
        // an emptied timeout keeps the one picked
        pick(screen, R.id.EditText_Timeout, "");
        assertEquals("90", ((EditText) screen.findViewById(R.id.EditText_Timeout)).getText().toString());
        assertEquals(90, stored().getTimeout());
        // keys typed after emptying the box replace the timeout shown again
        typeKeys(screen, R.id.EditText_Timeout, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_0);
        assertEquals("30", ((EditText) screen.findViewById(R.id.EditText_Timeout)).getText().toString());
        assertEquals(30, stored().getTimeout());
    }
}
