/*
 * Starts DBakeryMain under Robolectric on the SyncedApp rule's synced data. It checks where each
 * tile and drawer row leads, the widths of the tile layout, the Favourite entry before and after a
 * favourite is stored, and the prompt shown on back.
 */
package com.sm3.utba.view.dbakery;

import static com.sm3.utba.view.SyncedApp.back;
import static com.sm3.utba.view.SyncedApp.idle;
import static com.sm3.utba.view.SyncedApp.open;
import static com.sm3.utba.view.SyncedApp.shown;
import static com.sm3.utba.view.SyncedApp.shownAs;
import static com.sm3.utba.view.SyncedApp.started;
import static com.sm3.utba.view.SyncedApp.tapRow;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The DBakery flavour start screen: tile menu and drawer on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class DBakeryMainTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    @Test
    public void theTilesAndTheDrawerOpenTheirPages() {
        DBakeryMain main = Robolectric.buildActivity(DBakeryMain.class).setup().get();
        idle();
        // open taps the given view, and its result is compared with the description of the page
        // that tile must lead to.
        assertEquals("Home 11 Sample Shop null null", open(main, R.id.DBakeryMainLblLogo));
        assertEquals("Home 11 Bread Cake 16,18 null", open(main, R.id.DBakeryMainLblCakes));
        assertEquals("Home 11 Coffee Drinks 14,21 null", open(main, R.id.DBakeryMainLblDrinks));
        // The tile menu is five tiles wide; the screen around it keeps the window's width.
        assertEquals(5 * main.findViewById(R.id.DBakeryMainRlOptions).getLayoutParams().width, main.findViewById(R.id.DBakeryMainRlMain).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.findViewById(R.id.mainDrawerLayout).getLayoutParams().width);

        ExpandableListView drawer = main.findViewById(R.id.mainExpandableList);
        assertEquals(shownAs("Golden Lotus Trading"), shown(main, R.id.NavigationHeaderLblTitle));
        tapRow(drawer, "Promotions");
        assertEquals("Home 8 Promotions null null", started(main));
        tapRow(drawer, "Snacks");
        // Tapping Snacks after Promotions starts the promotions page again, now with 2 in the
        // place that was null.
        assertEquals("Home 8 Promotions 2 null", started(main));
        tapRow(drawer, "Favourite");
        assertEquals("No Favourite Data!", ShadowToast.getTextOfLatestToast());
        // With article 1 marked as a favourite, the same tap opens the article page instead of
        // showing the toast.
        app.helper.getLocalDatabase().setArticleFavourite(1, "1");
        tapRow(drawer, "Favourite");
        assertEquals(shownAs("New tea harvest"), shown(main, R.id.ArticleTitleLblTitle));

        // back presses back, and the text it returns must be the exit question.
        assertEquals("Are you sure you want to exit?", back(main));
    }
}
