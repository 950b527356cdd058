/*
 * Turns each Firebase notification into an in-app local broadcast carrying its title and body, for
 * a receiver in the same process to show.
 */
package com.ralnenex.metroplex360;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GravMessagingService extends FirebaseMessagingService {
    //Hand a pushed notification to MainActivity, which shows it while it runs.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification and are dropped.
        if (notification == null) return;
        // The receiver must listen for this same action string.
        Intent intent = new Intent("MyData");
        intent.putExtra("title", notification.getTitle());
        intent.putExtra("body", notification.getBody());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
