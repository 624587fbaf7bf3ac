/*
 * Receives Firebase push messages and tokens and forwards both to ZohoLiveChat. Each message's
 * data map goes to its notification handler with ic_menu_noti as the icon, and each new token goes
 * to enablePush with true. On creation the service also builds an UpdateNotifier from the
 * application context without keeping a reference to it.
 */
package com.sm3.utba.notification;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sm3.utba.anycall.R;
import com.zoho.livechat.android.ZohoLiveChat;

public final class UTBAFCMNotiService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        this.showNotification(remoteMessage);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        new UpdateNotifier(applicationContext);
    }

    private final void showNotification(RemoteMessage remoteMessage) {
        ZohoLiveChat.Notification.handle(getApplicationContext(), remoteMessage.getData(), R.mipmap.ic_menu_noti);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ZohoLiveChat.Notification.enablePush(token, true);
    }
}
