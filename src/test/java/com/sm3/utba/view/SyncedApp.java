package com.sm3.utba.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import app.font.FontIconCodec;
import app.helper.AppHelper;
import com.sm3.model.AppSync;
import com.sm3.utba.MDApplication;
import stubs.server.ApiServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * For the screen tests: the stand-in server on 8089, a fresh app database, for the flavour screens
 * AsyncTasks run at once on the calling thread, and reading what a screen shows.
 */
public final class SyncedApp extends ExternalResource {
    public ApiServer server;
    public Context context;
    public AppHelper helper;
    private final boolean tasksAtOnce;
    private ExecutorService tasks;

    public SyncedApp() {
        this(true);
    }

    /** With tasksAtOnce false AsyncTasks keep their background threads (waitFor lets them run). */
    public SyncedApp(boolean tasksAtOnce) {
        this.tasksAtOnce = tasksAtOnce;
    }

    @Override
    protected void before() throws Exception {
        // One sync runs at a time: a sync an earlier test's screen began has ended.
        waitFor(() -> !AppSync.isSyncing);
        server = ApiServer.start(8089, Path.of("stubs/server/data"));
        context = RuntimeEnvironment.getApplication();
        helper = freshHelper(context);
        // Each test has its own task thread, so tasks left queued by an earlier test (image loads)
        // don't hold up this one's.
        tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasksAtOnce ? Runnable::run : tasks);
    }

    @Override
    protected void after() {
        tasks.shutdownNow();
        server.stop();
    }

    /** MDApplication keeps the first helper it builds; each test has a new app and database. */
    public static AppHelper freshHelper(Context context) throws Exception {
        Field cached = MDApplication.class.getDeclaredField("database");
        cached.setAccessible(true);
        cached.set(null, null);
        return MDApplication.getDatabaseFor(context);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's worker threads run, handling what they post to the main thread. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** The texts as the app shows them (through FontIconCodec). */
    public static List<String> shownAs(String... plain) {
        List<String> texts = new ArrayList<>();
        for (String s : plain) texts.add(FontIconCodec.shiftCharsUp(s));
        return texts;
    }

    /** Lays the view out as a 1080×1920 screen. */
    public static void layOut(View root) {
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            idle();
        }
    }

    /** Lays the view out as a 1080×1920 screen and returns the texts of the labels with the id (null if hidden). */
    public static List<String> shown(View root, int labelId) {
        layOut(root);
        List<String> found = new ArrayList<>();
        collect(root, labelId, found);
        return found;
    }

    public static List<String> shown(Activity activity, int labelId) {
        return shown(activity.getWindow().getDecorView(), labelId);
    }

    private static void collect(View view, int id, List<String> found) {
        if (view.getId() == id && view instanceof TextView) found.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** Taps the list row whose label (ListItemLblText) shows the text. */
    public static void tapRow(ListView list, String plain) {
        layOut(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(com.sm3.utba.anycall.R.id.ListItemLblText);
            if (label != null && FontIconCodec.shiftCharsUp(plain).equals(label.getText().toString())) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + plain);
    }

    /** Taps the view that opens the calendar dialog and picks the date there (month from 0). */
    public static void pickDate(View opener, int year, int month, int day) {
        opener.performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((DatePicker) calendar.findViewById(com.sm3.utba.anycall.R.id.CalendarDialogDPicker)).updateDate(year, month, day);
        calendar.findViewById(com.sm3.utba.anycall.R.id.CalendarDialogLblOK).performClick();
    }

    /** The next screen the activity started: "class item-type title category-ids tags" from its extras. */
    public static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        Bundle b = next.getExtras();
        return next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + b.getInt("intentExtraItemType") + " "
                + b.getString("intentExtraItemPrefix") + " " + b.getString("intentExtraSelectedPosition") + " " + b.getString("intentExtraTagsByItem");
    }

    /** Clicks the view and describes the screen it starts (see started). */
    public static String open(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return started(activity);
    }

    /** Presses the Back key and returns the message of the latest dialog. */
    public static String back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
