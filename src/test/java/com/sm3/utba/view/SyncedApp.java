package com.sm3.utba.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helper.AppHelper;
import com.sm3.utba.MDApplication;
import stubs.server.ApiServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** For the flavour screen tests: the stand-in server on 8089, a fresh app database, the looper. */
public final class SyncedApp {
    public final ApiServer server;
    public final Context context = RuntimeEnvironment.getApplication();
    public final AppHelper helper;

    public SyncedApp() throws Exception {
        server = ApiServer.start(8089, Path.of("stubs/server/data"));
        // MDApplication keeps the first helper it builds; each test has a new app and database.
        Field cached = MDApplication.class.getDeclaredField("database");
        cached.setAccessible(true);
        cached.set(null, null);
        helper = MDApplication.getDatabaseFor(context);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's worker threads and tasks run, handling what they post to the main thread. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** The texts of the label with this id in each row the list shows. */
    public static List<String> shown(RecyclerView list, int labelId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(labelId);
            texts.add(label.getVisibility() == View.VISIBLE ? label.getText().toString() : null);
        }
        return texts;
    }
}
