package com.zoho.salesiqembed;

import android.app.Application;

/**
 * Stand-in for Zoho SalesIQ (Mobilisten) SDK's ZohoSalesIQ, which is not on Maven Central: init keeps the
 * app and its keys, showLauncher keeps whether the floating chat launcher is shown; nothing is sent anywhere.
 */
public final class ZohoSalesIQ {
    public static Application application;
    public static String appKey, accessKey;
    public static boolean launcherShown = true;

    public static void init(Application application, String appKey, String accessKey) {
        ZohoSalesIQ.application = application;
        ZohoSalesIQ.appKey = appKey;
        ZohoSalesIQ.accessKey = accessKey;
    }

    public static void showLauncher(boolean show) {
        launcherShown = show;
    }
}
