/*
 * onStartCommand only keeps the service running; all of its work happens in onTaskRemoved. There,
 * a new thread checks WebServiceUtil's shared instance for a session id, deactivates that session,
 * and stops the service whatever the outcome.
 */
package com.solledex.rForm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

/**
 * Started by the application on every return to the foreground. It does no work of its own
 * until the user swipes the app out of the recent tasks; then it ends the server session and
 * stops itself. The manifest declares it with stopWithTask="false", or onTaskRemoved is never
 * called.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the process dies; the next foreground event starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // The web call may not run on the main thread, so the session is ended on a worker
        // thread and the service stops once it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no session id there is nothing to end, so no web call is made.
                    if (!RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
                        WebServiceUtil.getInstance().deactivateSession();
                    }
                } catch (Exception ex) {
                    RFormUtil.logException("OnClearFromRecentService.onTaskRemoved", ex);
                } finally {
                    // Placed in finally so the service stops even when deactivation throws.
                    stopSelf();
                }
            }
        }).start();
    }
}
