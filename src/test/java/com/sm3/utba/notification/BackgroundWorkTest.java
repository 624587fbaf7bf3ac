/*
 * Robolectric tests for the app's background paths: a network callback's broadcast to
 * UTBABroadcastReceiver, UTBAService's foreground start and its receiver registration,
 * UpdateNotifier's refresh and the notifications it posts, and UTBAFCMNotiService passing push
 * data on. Each test drives the real component and then inspects the shadow of the application,
 * the service or the NotificationManager. The two refresh tests share refreshUntilNotified, which
 * sets the notifier's delay to zero by reflection before calling refresh, and shown, which reduces
 * one posted notification to "title|subtext". The SyncedApp rule runs around every test.
 */
package com.sm3.utba.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;
import com.zoho.livechat.android.ZohoLiveChat;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Work done without a screen: connectivity, boot, the refresh with its notifications, the push service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final SyncedApp synced = new SyncedApp();

    @Test
    public void aNetworkComingUpIsSentToTheReceiverWhichWaitsForALicence() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Takes the first callback registered on the shadow ConnectivityManager; iterator().next()
        // throws NoSuchElementException when none is registered, so the test then fails before any
        // assertion.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(connectivity.getActiveNetwork());

        // Index 0 assumes the callback's broadcast is the first one the application sent in this
        // test.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getString(R.string.customIntentActionName_ConnectivityChg), sent.getAction());
        // The intent names its component explicitly, so UTBABroadcastReceiver is its only target.
        assertEquals(UTBABroadcastReceiver.class.getName(), sent.getComponent().getClassName());

        // No licence is stored: neither the connectivity broadcast nor boot starts any work.
        new UTBABroadcastReceiver().onReceive(app, sent);
        new UTBABroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceRunsInTheForegroundAndHoldsTheReceiverUntilItStops() {
        // startCommand(0, 1) passes no flags and start id 1, so onStartCommand runs after onCreate
        // as it would when the system starts the service.
        ServiceController<UTBAService> started = Robolectric.buildService(UTBAService.class).create().startCommand(0, 1);
        UTBAService service = started.get();

        // A non-null last foreground notification shows that the service called startForeground
        // while starting.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        boolean registered = false;
        // The |= keeps the flag true once any registration matches, so the order of registered
        // receivers does not matter.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered |= w.broadcastReceiver instanceof UTBABroadcastReceiver && w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE");
        }
        assertTrue(registered);

        // A stopped service releases it (the manifest's receiver stays).
        int held = connectivityReceivers();
        // Comparing with the count taken before destroy checks that exactly one registration goes,
        // whatever else holds the same receiver and action.
        started.destroy();
        assertEquals(held - 1, connectivityReceivers());
    }

    /**
     * Counts only registrations that pair UTBABroadcastReceiver with the CONNECTIVITY_CHANGE
     * action; other receivers and filters are ignored.
     */
    private int connectivityReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof UTBABroadcastReceiver && w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")) count++;
        }
        return count;
    }

    @Test
    public void theRefreshSyncsAndNotifiesTheNewestArticlesAndTheUpdate() throws Exception {
        // Returns once the manager holds at least one notification; the lookups below then read
        // each one by id.
        NotificationManager manager = refreshUntilNotified();

        // The newest items first from companyId * 100 on, the discount with its subtext; the update as id 1.
        assertEquals("Snack week: 10% off|10% off", shown(manager, 100));
        assertEquals("New tea harvest|null", shown(manager, 101));
        assertEquals(app.getResources().getStringArray(R.array.UpdateAppLabels)[0] + "|null", shown(manager, 1));
    }

    @Test
    public void anUpdateIsNotifiedWhenTheServersVersionIsNewerByItsNumbers() throws Exception {
        // 1.1.3 to 1.1.04: as text "1.1.3" sorts after "1.1.04".
        MDApplication.getDatabaseFor(app).saveVersionInfo(app, new String[]{"1.1.3", "https://apps.example/anycall", "1"});
        // Compared part by part, 1 equals 1 and 1 equals 1, then 3 is less than 04 read as 4, so
        // the stored 1.1.3 is older and id 1 must be posted.
        NotificationManager manager = refreshUntilNotified();

        assertEquals(app.getResources().getStringArray(R.array.UpdateAppLabels)[0] + "|null", shown(manager, 1));
    }

    /** Runs the refresh without its start delay and waits for its first notifications. */
    private NotificationManager refreshUntilNotified() throws Exception {
        UpdateNotifier notifier = new UpdateNotifier(app);
        // The private field is looked up by name, so renaming sleepMillis makes getDeclaredField
        // throw NoSuchFieldException; setAccessible lifts the private access check for setInt.
        Field sleep = UpdateNotifier.class.getDeclaredField("sleepMillis");
        sleep.setAccessible(true);
        // Zero removes the start delay so the test does not wait on it; setInt works only if the
        // field is an int or a wider numeric primitive.
        sleep.setInt(notifier, 0);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        notifier.refresh();
        // Returns once the shadow manager reports at least one posted notification.
        SyncedApp.waitFor(() -> shadowOf(manager).size() > 0);
        return manager;
    }

    private static String shown(NotificationManager manager, int id) {
        // getNotification gives null for an id that was never posted, so reading its extras throws
        // NullPointerException and the test fails instead of comparing.
        Notification n = shadowOf(manager).getNotification(id);
        return n.extras.getString(NotificationCompat.EXTRA_TITLE) + "|" + n.extras.getString(NotificationCompat.EXTRA_SUB_TEXT);
    }

    @Test
    public void aPushMessageGoesToTheChatSdk() {
        // create() runs only onCreate; onMessageReceived is then called directly, without any
        // Firebase delivery.
        UTBAFCMNotiService service = Robolectric.buildService(UTBAFCMNotiService.class).create().get();

        // The builder's argument is the message's destination, and "message" to "Hello" is its
        // only data pair.
        service.onMessageReceived(new RemoteMessage.Builder("chat").addData("message", "Hello").build());

        // Reading "message" back from ZohoLiveChat.Notification.lastPush shows that the service
        // forwarded the push data to that class.
        assertEquals("Hello", ZohoLiveChat.Notification.lastPush.get("message"));
    }
}
