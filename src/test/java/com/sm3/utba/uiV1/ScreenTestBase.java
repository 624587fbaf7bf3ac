package com.sm3.utba.uiV1;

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
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;
import stubs.server.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

/** The default flavour's screens against the stand-in API server, its data synced first. */
abstract class ScreenTestBase {
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    protected ApiServer server;
    protected Context context;
    protected AppHelper helper;
    protected DataRepository db;

    @Before
    public void setUp() throws Exception {
        server = synced.server;
        context = synced.context;
        helper = synced.helper;
        helper.getDataHelper().syncAll("1");
        db = helper.getLocalDatabase();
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

    protected void waitFor(BooleanSupplier done) {
        SyncedApp.waitFor(done);
    }

    /** Runs the main thread's queue, its clock moved on 50 ms (drawer slides, delayed posts). */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
