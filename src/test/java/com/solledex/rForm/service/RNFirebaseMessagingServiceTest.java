/*
 * Starts RNFirebaseMessagingService under Robolectric and checks its two visible effects. First, a
 * push message becomes exactly one posted notification, and tapping it opens AppEntrance with the
 * message's Url as data. Second, a new token ends up both in AppConfig and in the "AppConfig"
 * shared preferences. Each test builds its own service instance; the two share only the
 * Robolectric application.
 */
package com.solledex.rForm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.beans.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class RNFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushPostsNotificationThatOpensTheMainScreenAtTheUrl() throws Exception {
        // The Url must come back unchanged: it is compared, as a parsed Uri, with the data of the
        // activity the tap starts.
        String url = "reportnow://?Params=cmVwb3J0Y29kZT1WSVNJVA%3D%3D";
        // Delivered as Firebase delivers it: the message in the extras of a MESSAGING_EVENT intent.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender-1")
                .putExtra("gcm.notification.body", "Visit V-17 was approved")
                .putExtra("subject", "Approval")
                .putExtra("Url", url);
        // startCommand(0, 1) hands the intent to the service as a start with no flags and start id
        // 1.
        Robolectric.buildService(RNFirebaseMessagingService.class, push).create().startCommand(0, 1);

        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, for up to 5 s, until a notification is posted, so the test waits for
        // however the service posts it.
        while (notifications.getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The title comes from the "subject" extra and the text from the notification body extra.
        assertEquals("Approval", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visit V-17 was approved", notification.extras.getString(Notification.EXTRA_TEXT));

        ShadowPendingIntent tap = Shadows.shadowOf(notification.contentIntent);
        assertTrue(tap.isImmutable());
        // Sending the PendingIntent records the activity start in the shadow application, where
        // getNextStartedActivity picks it up.
        notification.contentIntent.send();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppEntrance.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());
    }

    @Test
    public void newTokenIsSaved() {
        // onNewToken is called directly on the created service; no intent is involved.
        Robolectric.buildService(RNFirebaseMessagingService.class).create().get().onNewToken("token-42");

        assertEquals("token-42", AppConfig.getInstance().getDeviceToken());
        assertEquals("token-42", app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getString("DeviceToken", null));
    }
}
