/*
 * Runs EcoMain and EcoCategoryProductList under Robolectric on data synced by the SyncedApp rule.
 * The static helpers find the fragment in MainReplaceFrame, fetch a list from a fragment, tap
 * filter chips by label, and switch bottom tabs while waiting for the expected fragment and its
 * adapter. The tests check product rows and prices, which activity each tap starts and how a
 * result from the cart is handled. They also check filter chips built over duplicated group rows,
 * and the favourite refresh after a detail page returns.
 */
package com.sm3.utba.view.eco;

import static com.sm3.utba.view.SyncedApp.back;
import static com.sm3.utba.view.SyncedApp.idle;
import static com.sm3.utba.view.SyncedApp.shown;
import static com.sm3.utba.view.SyncedApp.shownAs;
import static com.sm3.utba.view.SyncedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV2.ChatFragment;
import com.sm3.utba.uiV2.ProductDetailV2;
import com.sm3.utba.uiV2.ProductOrderV2;
import com.sm3.utba.uiV2.ProfileFragment;
import com.sm3.utba.view.SyncedApp;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Eco flavour start screen and its category product list on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class EcoMainTest {
    @Rule
    public SyncedApp app = new SyncedApp();

    private static Fragment current(EcoMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.MainReplaceFrame);
    }

    private static RecyclerView list(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    private static void tap(List<View> chips, String label) {
        // Clicks every chip whose text is contained in shownAs(label), so one call taps each chip
        // that matches.
        for (View chip : chips) if (shownAs(label).contains(((TextView) chip).getText().toString())) chip.performClick();
    }

    private void openTab(EcoMain main, int tab, Class<?> page, int listId) {
        main.getCachedView(tab).performClick();
        // A listId of 0 means the page has no list to wait for, as with the chat and profile tabs.
        waitFor(() -> page.isInstance(current(main)) && (listId == 0 || list(current(main), listId).getAdapter() != null));
    }

    @Test
    public void theFirstRunSyncsThenTabsCartAndBackWork() {
        EcoMain main = Robolectric.buildActivity(EcoMain.class).setup().get();
        // The first run syncs before Home is filled, so the test waits both for the product list
        // fragment and for its adapter.
        waitFor(() -> current(main) instanceof ProductListFragment && list(current(main), R.id.ContentRecyclerViewRcV).getAdapter() != null);
        RecyclerView home = list(current(main), R.id.ContentRecyclerViewRcV);
        assertEquals(shownAs("Jasmine green tea", "Sesame crackers", "Tea gift box"), shown(home, R.id.ProductListItemV2LblTitle));
        // Only the crackers belong to a series (they carry a filter tag): "+" and a tap lists the series.
        assertEquals(shownAs("3,500 Ks", "1,080 Ks+", "15,000 Ks"), shown(home, R.id.ProductListItemV2LblPrice));
        // Child 1 is the crackers, whose tap starts a page with custom category ID 2; the tea at
        // child 0 opens ProductDetailV2 instead.
        home.getChildAt(1).performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra(main.getString(R.string.intentExtraCustomCategoryID)));
        home.getChildAt(0).performClick();
        assertEquals(ProductDetailV2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        openTab(main, R.id.MainBtmActionBarItem2V, EcoCategoryListFragment.class, R.id.SlidingupRecyclerRcV);
        Fragment category = current(main);
        assertEquals(shownAs("Tea", "Snacks"), shown(list(category, R.id.SlidingupRecyclerRcV), R.id.ListItemLblText));
        // The content list under the categories holds all three products.
        assertEquals(3, list(category, R.id.ContentRecyclerViewRcV).getAdapter().getItemCount());
        list(category, R.id.SlidingupRecyclerRcV).getChildAt(0).performClick();
        Intent tea = shadowOf(main).getNextStartedActivity();
        // Tapping Tea passes "1,3" as the ID extra, the same value the third test gives
        // EcoCategoryProductList.
        assertEquals("1,3", tea.getStringExtra(main.getString(R.string.intentExtraID)));

        openTab(main, R.id.MainBtmActionBarItem3V, ProductListFragment.class, R.id.ContentRecyclerViewRcV);
        assertEquals(shownAs("Sesame crackers"), shown(list(current(main), R.id.ContentRecyclerViewRcV), R.id.ProductListItemV2LblTitle));
        openTab(main, R.id.MainBtmActionBarItem4V, ChatFragment.class, 0);
        openTab(main, R.id.MainBtmActionBarItem5V, ProfileFragment.class, 0);

        main.getCachedView(R.id.MainLblCartIcon).performClick();
        Intent cart = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductOrderV2.class.getName(), cart.getComponent().getClassName());
        // An order cancelled there (result 15) brings Home back, with the cart count as its badge.
        app.helper.getLocalDatabase().insertOrderBasket(new String[]{"1", "-10", "3500", "2", "1"}, false);
        // receiveResult delivers result code 15 to the activity as if the cart page had returned
        // it.
        shadowOf(main).receiveResult(cart, 15, new Intent());
        waitFor(() -> current(main) instanceof ProductListFragment);
        // The badge counts the one basket line inserted just before the result.
        assertEquals(shownAs("1"), shown(main, R.id.MainLblCountIcon));
        assertEquals("Are you sure you want to exit?", back(main));
    }

    @Test
    public void eachFilterChipHoldsItsGroupsProductsOnceAndTwoChipsShowWhatBothHold() {
        app.helper.getDataHelper().syncAll("1");
        // The tea joins the crackers' Snacks group (synced from a feature and the crackers) and a group of
        // its own, each group stored again as the sync stores it for each product.
        String[][] groups = {{"2", "G-SNK", "Snacks", "2", "0", "0"}, {"9", "G-NEW", "New", "2", "0", "0"}};
        for (String[] group : groups) {
            // Each group is stored as a filter group, and product 1 is linked to it.
            app.helper.getLocalDatabase().insertFilterGroup(group);
            app.helper.getLocalDatabase().insertProductFilterGroup(new String[]{"1", group[0], "2"});
        }
        EcoMain main = Robolectric.buildActivity(EcoMain.class).setup().get();
        waitFor(() -> current(main) instanceof ProductListFragment && list(current(main), R.id.ContentRecyclerViewRcV).getAdapter() != null);
        // getTouchables collects the clickable chips in the header scroll view.
        List<View> chips = current(main).requireView().findViewById(R.id.MainHeaderScrollView).getTouchables();
        assertEquals(3, chips.size()); // with the crackers' Organic
        RecyclerView home = list(current(main), R.id.ContentRecyclerViewRcV);
        tap(chips, "Snacks");
        assertEquals(shownAs("Jasmine green tea", "Sesame crackers"), shown(home, R.id.ProductListItemV2LblTitle));
        // Tapping New while Snacks is on narrows the list to the products in both groups, which
        // leaves only the tea.
        tap(chips, "New");
        assertEquals(shownAs("Jasmine green tea"), shown(home, R.id.ProductListItemV2LblTitle));
    }

    @Test
    public void aCategoryListsItsProductsAndTakesBackTheDetailsChanges() {
        app.helper.getDataHelper().syncAll("1");
        Intent tea = new Intent(app.context, EcoCategoryProductList.class)
                .putExtra(app.context.getString(R.string.intentExtraID), "1,3");
        // The activity is built with the Intent, so it reads the "1,3" ID extra when it is
        // created.
        EcoCategoryProductList page = Robolectric.buildActivity(EcoCategoryProductList.class, tea).setup().get();
        idle();
        Fragment products = page.getSupportFragmentManager().findFragmentById(R.id.HomeV3BlankFL);
        RecyclerView rows = list(products, R.id.ContentRecyclerViewRcV);
        assertEquals(shownAs("Jasmine green tea", "Tea gift box"), shown(rows, R.id.ProductListItemV2LblTitle));

        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        // The detail page gets the product's info array. The test sets index 14 to 1 and returns
        // the array as RESULT_OK, then expects the first row to report a favourite label after the
        // refresh.
        String[] liked = detail.getStringArrayExtra(app.context.getString(R.string.intentExtraArticleInfo));
        liked[14] = "1";
        shadowOf(page).receiveResult(detail, Activity.RESULT_OK, detail.putExtra(app.context.getString(R.string.intentExtraArticleInfo), liked));
        idle();

        assertTrue(shown(rows, R.id.ProductListItemV2LblFav).get(0) != null);
    }
}
