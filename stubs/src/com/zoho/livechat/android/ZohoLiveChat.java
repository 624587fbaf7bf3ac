package com.zoho.livechat.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Zoho SalesIQ (Mobilisten) SDK's older ZohoLiveChat facade, which is not on Maven Central:
 * Chat.show counts the chat windows asked for, Notification keeps the last push handed over and the push
 * token; no chat window or notification is shown.
 */
public final class ZohoLiveChat {
    public static final class Chat {
        public static int shown;

        public static void show() {
            shown++;
        }
    }

    public static final class Notification {
        public static Map<String, String> lastPush;
        public static int lastIcon;
        public static String pushToken;
        public static boolean testDevice;

        public static void handle(Context context, Map<String, String> data, int icon) {
            lastPush = data;
            lastIcon = icon;
        }

        public static void enablePush(String token, boolean isTestDevice) {
            pushToken = token;
            testDevice = isTestDevice;
        }
    }
}
