package com.sm3.utba.view.sample;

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

/** The Sample flavour start screen: cards, promotion ticker and unread badge. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppMainMenuTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    @Test
    public void theCardsTickerAndBadgeWork() {
        SampleAppMainMenu main = Robolectric.buildActivity(SampleAppMainMenu.class).setup().get();
        idle();
        assertEquals("Home 11 null null null", open(main, R.id.SampleMainMenuRlProduct));
        assertEquals("Home 7 null null null", open(main, R.id.SampleMainMenuLblNews));
        assertEquals("Home 9 null null null", open(main, R.id.SampleMainMenuLblBranch));
        assertEquals("Home 10 null null null", open(main, R.id.SampleMainMenuLblAbout));
        assertEquals("Home 8 null null null", open(main, R.id.SampleMainMenuRlPromo));
        // Two unread articles; the one promotion article is the ticker and opens in ListItemDetail.
        assertEquals(shownAs("2"), shown(main, R.id.SampleMainMenuLblPdNoti));
        assertEquals(shownAs("Snack week: 10% off\nSnack shelf<br>"), shown(main, R.id.SampleMainMenuLblPromoText));
        assertEquals("ListItemDetail 1 null null null", open(main, R.id.SampleMainMenuLblPromoText));
        assertEquals("Are you sure you want to exit?", back(main));
    }
}
