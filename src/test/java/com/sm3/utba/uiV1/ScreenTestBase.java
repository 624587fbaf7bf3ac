package com.sm3.utba.uiV1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.font.FontIconCodec;
import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;
import stubs.server.ApiServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The default flavour's screens against the stand-in API server, its data synced first. */
abstract class ScreenTestBase {
    protected ApiServer server;
    protected Context context;
    protected AppHelper helper;
    protected DataRepository db;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(8089, Path.of("stubs/server/data"));
        context = RuntimeEnvironment.getApplication();
        // MDApplication keeps the first helper it builds; each test has a new app and database.
        Field cached = MDApplication.class.getDeclaredField("database");
        cached.setAccessible(true);
        cached.set(null, null);
        helper = MDApplication.getDatabaseFor(context);
        helper.getDataHelper().syncAll("1");
        db = helper.getLocalDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    protected String key(int id) {
        return context.getString(id);
    }

    /** Home opened on the page of the item type, its first load done. */
    protected Home home(Intent extras) {
        Home home = Robolectric.buildActivity(Home.class, extras.setClass(context, Home.class)).setup().get();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.MainFramContentContent) != null);
        return home;
    }

    /** Lays the window out as a 1080×1920 screen and returns the texts of the rows' title views. */
    protected List<String> titles(Activity activity, int titleId) {
        return titles(activity.getWindow().getDecorView(), titleId);
    }

    /** The same within one part of the window. */
    protected List<String> titles(View scope, int titleId) {
        View root = scope.getRootView();
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            idle();
        }
        List<String> found = new ArrayList<>();
        collect(scope, titleId, found);
        return found;
    }

    private void collect(View v, int id, List<String> found) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) found.add(FontIconCodec.shiftCharsDown(((TextView) v).getText().toString()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    protected void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main thread's queue, its clock moved on 50 ms (drawer slides, delayed posts). */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the app's tasks and threads run, handling what they post to the main thread. */
    protected void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }
}
