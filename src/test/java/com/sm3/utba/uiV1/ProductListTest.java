/*
 * Robolectric tests of the first-generation product pages, run on the data that ScreenTestBase
 * syncs before each test. Each test opens Home on the product page through products(), then works
 * it the way a user would: it attaches a CategoryListFragment and taps a category, lets the
 * product list load its batches, or searches from the action bar. A tap replaces the fragment in
 * the main content frame, so content() looks that fragment up again each time. Each assertion
 * first waits until the rows it reads have appeared. Navigation to the detail page is checked
 * through the Intent that Robolectric records, not through a launched activity.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.sm3.utba.anycall.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CategoryListFragment and ProductListFragment: categories, batches, the tag strip, the online search, the detail. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest extends ScreenTestBase {

    /**
     * Opens Home with 11 in the item-type extra. home() returns only after the first fragment has
     * arrived in the main content frame.
     */
    private Home products() {
        return home(new Intent().putExtra(key(R.string.intentExtraItemType), 11));
    }

    /**
     * The fragment is looked up again on each call because a category tap swaps the fragment in
     * this frame, so a reference kept from earlier would point at the replaced fragment.
     */
    private Fragment content(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.MainFramContentContent);
    }

    @Test
    public void aTappedCategoryListsItsProductsAndTheirFilterTags() {
        Home home = products();
        CategoryListFragment categories = new CategoryListFragment();
        categories.setViewType(CategoryListFragment.Companion.getTYPES().getThirdType());
        Bundle args = new Bundle();
        args.putStringArray(key(R.string.intentExtraCompanyInfo), db.getCompanyInfoById(1));
        categories.setArguments(args);
        // commitNow attaches the fragment synchronously, so requireView() can be called on the
        // next lines.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.MainFramContentContent, categories).commitNow();
        // The category rows appear only after the fragment's load has finished, so the test waits
        // for at least one title before comparing the full list.
        waitFor(() -> !titles(categories.requireView(), R.id.ListItemLblText).isEmpty());
        assertEquals(Arrays.asList("Tea", "Snacks", "Gifts"), titles(categories.requireView(), R.id.ListItemLblText));

        // Row 1 is "Snacks", following the order asserted just above.
        tapRow(categories.requireView().findViewById(R.id.ContentRecyclerViewRcV), 1);
        // Both conditions are needed. The frame must already hold a ProductListFragment, and that
        // fragment's rows must be laid out; otherwise requireView() or the title check would read
        // the old fragment.
        waitFor(() -> content(home) instanceof ProductListFragment && !titles(content(home).requireView(), R.id.ProductListItemLblTitle).isEmpty());
        View list = content(home).requireView();
        assertEquals(Collections.singletonList("Sesame crackers"), titles(list, R.id.ProductListItemLblTitle));
        // The tag strip is searched through its touchable views, each cast to TextView, and one of
        // them must read "[Organic]".
        assertTrue(list.findViewById(R.id.MainHeaderScroll).getTouchables().stream()
                .anyMatch(v -> "[Organic]".equals(((android.widget.TextView) v).getText().toString())));
    }

    @Test
    public void productsArriveInBatchesOfFour() {
        // The three statements copy every product into a temporary table, shift each _id by 10,
        // append " 2" to each name, and insert the copies back, so the table holds twice as many
        // products.
        db.getWritableDb().execSQL("CREATE TEMP TABLE extra AS SELECT * FROM tbl_product");
        db.getWritableDb().execSQL("UPDATE extra SET _id = _id + 10, name = name || ' 2'");
        db.getWritableDb().execSQL("INSERT INTO tbl_product SELECT * FROM extra");
        Home home = products();
        // Only the first batch of four is shown at first, even though more products match.
        assertEquals(4, titles(home, R.id.ProductListItemLblTitle).size());

        waitFor(() -> titles(home, R.id.ProductListItemLblTitle).size() == 6);
        assertEquals("Tea gift box 2", titles(home, R.id.ProductListItemLblTitle).get(5));
    }

    @Test
    public void aSearchFindsProductsOnTheServerAndATapOpensTheirDetail() {
        Home home = products();
        // The custom view is read again after this click. The search text box and its search label
        // are then looked up in it.
        home.getSupportActionBar().getCustomView().findViewById(R.id.CActionBarLblSearch).performClick();
        View search = home.getSupportActionBar().getCustomView();
        ((EditText) search.findViewById(R.id.ActionBarSearchTxtSearch)).setText("tea");
        search.findViewById(R.id.ActionBarSearchLblSearch).performClick();
        waitFor(() -> titles(home, R.id.ProductListItemLblTitle).size() == 2);
        assertEquals(Arrays.asList("Jasmine green tea", "Tea gift box"), titles(home, R.id.ProductListItemLblTitle));

        // Row 1 is "Tea gift box". The recorded Intent targets ListItemDetail with item type 5,
        // the tapped position 1, and the hide-item flag set to true.
        tapRow(home.findViewById(R.id.ContentRecyclerViewRcV), 1);
        Intent detail = nextStarted(home);
        assertEquals(ListItemDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra(key(R.string.intentExtraItemType), 0));
        assertEquals(1, detail.getIntExtra(key(R.string.intentExtraSelectedPosition), -1));
        assertTrue(detail.getBooleanExtra(key(R.string.intentExtraIsNeedHideItem), false));
    }
}
