/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService,
 * written for this project (Firebase cannot be had here). Only the members used are provided. As
 * in Firebase, a delivered intent (action com.google.firebase.MESSAGING_EVENT, the message in its
 * extras) is handed to onMessageReceived on a background thread; nothing delivers pushes here
 * except whoever starts the service with such an intent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the message action is handled here. An intent with Firebase's new-token
                    // action, which Firebase passes to onNewToken, is dropped.
                    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
