/*
 * Checks DemoHome's navigation drawer against the data from syncAll("1"): which fragment and
 * action-bar title each entry shows, and how Back unwinds the pages opened from it. The default
 * SyncedApp rule runs AsyncTasks at once on the calling thread, so a single idle after each tap is
 * enough and no polling is needed. page reads the fragment class and the bar title together as one
 * string. List texts go through shownAs because the app shows every text through FontIconCodec.
 */
package com.sm3.utba.view;

import static com.sm3.utba.view.SyncedApp.back;
import static com.sm3.utba.view.SyncedApp.idle;
import static com.sm3.utba.view.SyncedApp.shown;
import static com.sm3.utba.view.SyncedApp.shownAs;
import static com.sm3.utba.view.SyncedApp.tapRow;
import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sm3.utba.anycall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Demo flavour start screen: drawer sections and categories on the synced data. */
@RunWith(RobolectricTestRunner.class)
public class DemoHomeTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    /**
     * Gives for example "ArticleListFragment Anycall" for the article list under the title
     * Anycall, so one assertion checks both the page and its title.
     */
    private static String page(DemoHome home) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.MainFramContentContent);
        return content.getClass().getSimpleName() + " " + home.getSupportActionBar().getTitle();
    }

    @Test
    public void eachDrawerEntryOpensItsPageWithItsDataAndBackReturnsToTheArticles() {
        // Synced before the activity is built, so the drawer and the first list are made from this
        // data.
        app.helper.getDataHelper().syncAll("1");
        DemoHome home = Robolectric.buildActivity(DemoHome.class).setup().get();
        idle();
        ExpandableListView drawer = home.findViewById(R.id.mainExpandableList);
        assertEquals("ArticleListFragment Anycall", page(home));
        // Drawer labels are read in their shown form, hence shownAs on the expected side.
        assertEquals(shownAs("Our products", "Promotions", "Articles", "Contact us", "About us"), shown(drawer, R.id.ListItemLblText));

        // The shown article list is reloaded in place with the section's or category's articles.
        tapRow(drawer, "Promotions");
        assertEquals("ArticleListFragment Promotions", page(home));
        assertEquals(shownAs("Snack week: 10% off"), shown(home, R.id.BannerListItemLblTitle));
        tapRow(drawer, "Articles");
        // Tea is tapped only after Articles; tapRow searches only the drawer rows present at that
        // moment and throws if none matches.
        tapRow(drawer, "Tea");
        assertEquals("ArticleListFragment Tea", page(home));
        assertEquals(shownAs("New tea harvest"), shown(home, R.id.ArticleTitleLblTitle));

        tapRow(drawer, "Our products");
        assertEquals("ProductListFragment Our products", page(home));
        assertEquals(shownAs("Jasmine green tea", "Sesame crackers", "Tea gift box"), shown(home, R.id.ProductListItemLblTitle));
        tapRow(drawer, "Snacks");
        // Tapping the Snacks category narrows the three products to Sesame crackers.
        assertEquals(shownAs("Sesame crackers"), shown(home, R.id.ProductListItemLblTitle));
        tapRow(drawer, "Contact us");
        assertEquals("ContactListFragment Contact us", page(home));
        tapRow(drawer, "About us");
        assertEquals("ArticleDetailFragment2 Golden Lotus Trading", page(home));

        // Back from a page pops to the list below it; a category list goes back to its whole list.
        back(home);
        // Back unwinds About us → Snacks → all products → Tea articles → the start list; Contact
        // us and Promotions are not returned to.
        assertEquals(shownAs("Sesame crackers"), shown(home, R.id.ProductListItemLblTitle));
        back(home);
        assertEquals(shownAs("Jasmine green tea", "Sesame crackers", "Tea gift box"), shown(home, R.id.ProductListItemLblTitle));
        back(home);
        assertEquals(shownAs("New tea harvest"), shown(home, R.id.ArticleTitleLblTitle));
        back(home);
        assertEquals("ArticleListFragment Anycall", page(home));
        assertEquals(shownAs("New tea harvest", "Snack week: 10% off"), shown(home, R.id.ArticleTitleLblTitle));
        // On the start list Back does not leave; it shows an exit confirmation, whose message back
        // returns.
        assertEquals("Are you sure you want to exit?", back(home));
    }

    @Test
    public void aCategoryFromMoreCategoryAndThePageBackRevealsShowTheirTitles() {
        app.helper.getDataHelper().syncAll("1");
        // Six product categories: the drawer shows five and "More Category".
        for (int i = 5; i <= 7; i++) app.helper.getLocalDatabase().insertCategory(new String[]{"" + i, "Shelf " + i, "0", "" + i, "0", "0"});
        // The activity is built after the three inserts, so the drawer counts all six categories.
        DemoHome home = Robolectric.buildActivity(DemoHome.class).setup().get();
        idle();
        ExpandableListView drawer = home.findViewById(R.id.mainExpandableList);
        tapRow(drawer, "Our products");
        tapRow(drawer, "More Category");
        // More Category opens the category list under the title Category, and Back returns to the
        // product list.
        assertEquals("CategoryListFragment Category", page(home));
        back(home);
        assertEquals("ProductListFragment Our products", page(home));

        tapRow(drawer, "More Category");
        Fragment categories = home.getSupportFragmentManager().findFragmentById(R.id.MainFramContentContent);
        ((RecyclerView) categories.requireView().findViewById(R.id.ContentRecyclerViewRcV)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click's fragment transaction only runs once the main looper is drained.
        idle();
        assertEquals("ProductListFragment Snacks", page(home));
        back(home);
        back(home);
        // The first Back leaves Snacks for the whole product list, and the second reaches the
        // category list again, so it stayed on the back stack.
        assertEquals("CategoryListFragment Category", page(home));

        tapRow(drawer, "About us");
        tapRow(drawer, "Our products");
        back(home);
        // A product list opened over the About page goes back to that page, with the company name
        // as the title again.
        assertEquals("ArticleDetailFragment2 Golden Lotus Trading", page(home));
    }
}
