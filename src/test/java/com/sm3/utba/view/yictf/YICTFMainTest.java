package com.sm3.utba.view.yictf;

import static com.sm3.utba.view.SyncedApp.back;
import static com.sm3.utba.view.SyncedApp.idle;
import static com.sm3.utba.view.SyncedApp.open;
import static com.sm3.utba.view.SyncedApp.shown;
import static com.sm3.utba.view.SyncedApp.shownAs;
import static org.junit.Assert.assertEquals;

import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The YICTF flavour start screen: its two tiles. */
@RunWith(RobolectricTestRunner.class)
public class YICTFMainTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    @Test
    public void theTilesOpenProductsAndNews() {
        YICTFMain main = Robolectric.buildActivity(YICTFMain.class).setup().get();
        idle();
        assertEquals(shownAs("Exhibitors", "Promotions"), shown(main, R.id.YICTFLblLeft));
        assertEquals("Home 11 null null null", open(main, R.id.YICTFMainProduct));
        assertEquals("Home 6 null null null", open(main, R.id.YICTFMainNewsPromo));
        assertEquals("Are you sure you want to exit?", back(main));
    }
}
