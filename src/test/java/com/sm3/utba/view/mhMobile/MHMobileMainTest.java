package com.sm3.utba.view.mhMobile;

import static com.sm3.utba.view.SyncedApp.back;
import static com.sm3.utba.view.SyncedApp.idle;
import static com.sm3.utba.view.SyncedApp.open;
import static org.junit.Assert.assertEquals;

import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MHMobile flavour start screen: its 2×2 icon menu. */
@RunWith(RobolectricTestRunner.class)
public class MHMobileMainTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    @Test
    public void eachIconOpensItsPage() {
        MHMobileMain main = Robolectric.buildActivity(MHMobileMain.class).setup().get();
        idle();
        assertEquals("Home 11 Mobiles null 345", open(main, R.id.nav_product));
        assertEquals("Home 8 Promotions null 345", open(main, R.id.nav_promo));
        assertEquals("Home 9 Shop null 345", open(main, R.id.nav_contact));
        assertEquals("Home 7 Review null 345", open(main, R.id.nav_article));
        assertEquals("Are you sure you want to exit?", back(main));
    }
}
