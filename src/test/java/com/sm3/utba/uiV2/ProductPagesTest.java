/*
 * Robolectric tests of the second-generation product pages (ProductDetailV2, ProductSearchList,
 * ProductTagFilterList and TagFeatureListFragment), run on data synced in setUp. Product rows are
 * read from the local database as String arrays and passed to pages as the article-info extra; one
 * test alters index 20 first to set a promotion. These activities get no layout pass from the
 * test, so the helpers measure a RecyclerView and lay it out into 1000×3000 before reading or
 * tapping its rows. idle() drains the main looper after each action. Effects are checked in the
 * basket table, the product row, adapter item counts, and the results and Intents that Robolectric
 * records.
 */
package com.sm3.utba.uiV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.utba.anycall.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.sm3.utba.view.SyncedApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Product detail, search, tag filter and the category/tag browser on synced stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class ProductPagesTest {
    /**
     * The rule supplies the context and helper. setUp syncs the data before each test.
     */
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    private Context context;
    private AppHelper helper;
    private DataRepository db;

    @Before
    public void setUp() throws Exception {
        context = synced.context;
        helper = synced.helper;
        helper.getDataHelper().syncAll("1");
        db = helper.getLocalDatabase();
    }

    @Test
    public void theCartLabelAddsTheProductAndThenRaisesItsQuantity() {
        // Product 1's full row, which is handed to the detail page unchanged as the article-info
        // extra.
        String[] tea = db.getProductsByIds("1", 0).get(0);
        ProductDetailV2 page = Robolectric.buildActivity(ProductDetailV2.class, new Intent(context, ProductDetailV2.class)
                .putExtra(context.getString(R.string.intentExtraArticleInfo), tea)).setup().get();
        idle();

        // The first tap adds a basket line and the second raises that line's quantity to 2. The
        // basket still holds one line, so the cart badge shows "1", a count of lines rather than
        // units.
        page.findViewById(R.id.ProductDetailLblCart).performClick();
        page.findViewById(R.id.ProductDetailLblCart).performClick();

        assertEquals("2", db.getBasketItem("1")[2]);
        assertEquals(1, db.countBasketItems(0, null));
        assertEquals("1", ((TextView) page.findViewById(R.id.ProductDetailCartV).findViewById(R.id.ImageLabelLblTag)).getText().toString());
    }

    @Test
    public void theCartLabelStopsAtThePromotionsMaximum() {
        String[] tea = db.getProductsByIds("1", 0).get(0);
        // Index 20 of the product row is set to "max:1", so the second tap is refused: the
        // quantity stays 1 and a dialog is shown.
        tea[20] = "max:1";
        ProductDetailV2 page = openDetail(tea);

        page.findViewById(R.id.ProductDetailLblCart).performClick();
        page.findViewById(R.id.ProductDetailLblCart).performClick();

        assertEquals("1", db.getBasketItem("1")[2]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPercentPromotionShowsTheLoweredPriceAndTheStruckOriginal() {
        // Product 2 at 1200 with 10% off shows 1200 × 0.9 = 1,080 Ks, and the original price with
        // its percentage shown next to it.
        ProductDetailV2 page = openDetail(db.getProductsByIds("2", 0).get(0));

        assertEquals("1,080 Ks", ((TextView) page.findViewById(R.id.ProductDetailLblPrice)).getText().toString());
        assertEquals("1,200 Ks -10%", ((TextView) page.findViewById(R.id.ProductDetailLblDiscount)).getText().toString());
    }

    @Test
    public void theDetailPagesItsGalleryAndShowsTheAttachmentThenTheFeature() {
        ProductDetailV2 page = openDetail(db.getProductsByIds("1", 0).get(0));
        ViewPager gallery = page.findViewById(R.id.ProductDetailVP);
        TextView pageLabel = page.findViewById(R.id.ProductDetailLblPage);
        // The gallery holds two images. Index 1 reads "2/2", and index 2 reads "1/2" again, as
        // index 0 does.
        assertEquals("1/2", pageLabel.getText().toString());
        gallery.setCurrentItem(1);
        assertEquals("2/2", pageLabel.getText().toString());
        gallery.setCurrentItem(2);
        assertEquals("1/2", pageLabel.getText().toString());

        RecyclerView rows = page.findViewById(R.id.ProductDetailRcV);
        // The rows first show the attachment's HTML (containing "Tin"). After the feature label is
        // tapped they show the feature text.
        assertTrue(shownHtml(rows).contains("Tin"));
        page.findViewById(R.id.ProductDetailLblFeature).performClick();
        assertTrue(shownHtml(rows).contains("Loose-leaf green tea"));
    }

    @Test
    public void theFavouriteIsKeptChatOpensAndBuyNowHandsBackTheNewBasketRow() {
        ProductDetailV2 page = openDetail(db.getProductsByIds("1", 0).get(0));
        // The count of shown chats is taken before the taps, so the assertion checks exactly one
        // new chat.
        int chats = ZohoLiveChat.Chat.shown;

        page.findViewById(R.id.ProductDetailLblFav).performClick();
        page.findViewById(R.id.ProductDetailChatV).performClick();
        page.findViewById(R.id.ProductDetailLblBuyNow).performClick();

        // Index 14 of product 1's stored row becomes "1" after the favourite tap.
        assertEquals("1", db.getProductsByIds("1", 0).get(0)[14]);
        assertEquals(chats + 1, ZohoLiveChat.Chat.shown);
        // Buy now finishes with result 16. The result Intent's id equals the new basket row's id
        // (index 0 of the basket item), and its article info carries the favourite flag.
        assertEquals(16, shadowOf(page).getResultCode());
        int row = shadowOf(page).getResultIntent().getIntExtra(context.getString(R.string.intentExtraID), -1);
        assertEquals("" + row, db.getBasketItem("1")[0]);
        assertEquals("1", shadowOf(page).getResultIntent().getStringArrayExtra(context.getString(R.string.intentExtraArticleInfo))[14]);
    }

    @Test
    public void aSearchListsTheMatchingProducts() {
        ProductSearchList page = Robolectric.buildActivity(ProductSearchList.class).setup().get();
        EditText search = page.findViewById(R.id.SwipeRefreshSearchListTxtSearch);
        search.setText("tea");
        // The search runs on the keyboard's search action, so the text alone does nothing until
        // onEditorAction is called.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        assertEquals(2, ((RecyclerView) page.findViewById(R.id.SwipeRefreshSearchListRcV)).getAdapter().getItemCount());

        // A term with no match empties the adapter.
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        assertEquals(0, ((RecyclerView) page.findViewById(R.id.SwipeRefreshSearchListRcV)).getAdapter().getItemCount());
    }

    @Test
    public void aFilterChipNarrowsTheListToItsProducts() {
        // Ids 1, 2 and 3 list three products. Tapping the first chip narrows the list to one, and
        // tapping the same chip again brings back all three.
        ProductTagFilterList page = openTagFilter("1,2,3");
        RecyclerView list = page.findViewById(R.id.TagFilterRefreshListRcVMain);
        assertEquals(3, list.getAdapter().getItemCount());

        findChip(page.findViewById(R.id.TagFilterRefreshListHScvFilter)).performClick();
        idle();

        assertEquals(1, list.getAdapter().getItemCount());

        findChip(page.findViewById(R.id.TagFilterRefreshListHScvFilter)).performClick();
        idle();

        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aCategoryListsItsOwnProductsAndAnotherOneCanBeChosen() {
        // Opens the page on category row 0 at selected position 0. Row 1, "Tea gift box [3]",
        // passes id "3" at index 0 of its article info.
        ProductTagFilterList page = Robolectric.buildActivity(ProductTagFilterList.class, new Intent(context, ProductTagFilterList.class)
                .putExtra(context.getString(R.string.intentExtraSelectedPosition), 0)
                .putExtra(context.getString(R.string.intentExtraItemPrefix), db.getCategoryRows("1", "", false, "")[0])).setup().get();
        idle();
        RecyclerView list = page.findViewById(R.id.TagFilterRefreshListRcVMain);
        assertEquals(Arrays.asList("Jasmine green tea [1]", "Tea gift box [3]"), titles(list));
        tapRow(list, 1);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals("3", detail.getStringArrayExtra(context.getString(R.string.intentExtraArticleInfo))[0]);

        // The category label opens the choice list. Picking its position 2 replaces the rows with
        // that category's single product.
        page.findViewById(R.id.TagFilterRefreshListLblCategory).performClick();
        ((ListView) page.findViewById(R.id.TagFilterRefreshListChoiceLstV)).performItemClick(null, 2, 2);
        idle();

        assertEquals(Arrays.asList("Sesame crackers [2]"), titles(list));
    }

    @Test
    public void comingBackFromADetailInASeriesKeepsTheBasket() {
        // One tea line is in the basket before the detail opens, and it must still be the only
        // line after the result comes back.
        db.insertOrderBasket(new String[]{"1", "-10", "3500", "1", "1"}, false);
        // Snacks > [Organic] lists product 2, which belongs to a series: tapping it lists the
        // series, whose product opens the detail.
        ProductTagFilterList page = Robolectric.buildActivity(ProductTagFilterList.class, new Intent(context, ProductTagFilterList.class)
                .putExtra(context.getString(R.string.intentExtraSelectedPosition), 1)
                .putExtra(context.getString(R.string.intentExtraItemPrefix), db.getCategoryRows("1", "", false, "")[1])
                .putExtra(context.getString(R.string.intentExtraTagsByItem), db.getTagRows("2", "[", 1, 0)[0])).setup().get();
        // Both taps below hit row 0 of the same list, because the series is listed in the same
        // RecyclerView.
        idle();
        tapRow(page.findViewById(R.id.TagFilterRefreshListRcVMain), 0);
        tapRow(page.findViewById(R.id.TagFilterRefreshListRcVMain), 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals("2", detail.getStringArrayExtra(context.getString(R.string.intentExtraArticleInfo))[0]);

        // Simulates the detail page returning RESULT_OK with an empty Intent.
        shadowOf(page).receiveResult(detail, Activity.RESULT_OK, new Intent());

        assertEquals(1, db.countBasketItems(0, null));
    }

    @Test
    public void aTagTappedInTheBrowserOpensTheFilterOnThatTag() {
        // A plain AppCompatActivity hosts the fragment, which is added to android.R.id.content
        // with commitNow so requireView() works right away.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TagFeatureListFragment browser = new TagFeatureListFragment();
        Bundle args = new Bundle();
        args.putString(context.getString(R.string.intentExtraQueryProductPrefix), "");
        browser.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        idle();

        // Tag row 1 starts ProductTagFilterList with article count 0 and a tag row whose index 5
        // is "Tea".
        tapRow(browser.requireView().findViewById(R.id.ParallelListRcVRecyclerV), 1);

        Intent filter = shadowOf(host).getNextStartedActivity();
        assertEquals(ProductTagFilterList.class.getName(), filter.getComponent().getClassName());
        assertEquals(0, filter.getIntExtra(context.getString(R.string.intentExtraArticleCount), -1));
        assertEquals("Tea", filter.getStringArrayExtra(context.getString(R.string.intentExtraTagsByItem))[5]);
    }

    @Test
    public void theBrowserShowsTheChosenCategorysTagsAndShowAllListsItsProducts() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TagFeatureListFragment browser = new TagFeatureListFragment();
        Bundle args = new Bundle();
        args.putString(context.getString(R.string.intentExtraQueryProductPrefix), "");
        browser.setArguments(args);
        // The selected position must be set before the fragment is attached. Position 1 shows
        // three tags, and tapping row 0 of the left-hand list changes this to two.
        browser.setSelectedPosition(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        idle();
        RecyclerView tags = browser.requireView().findViewById(R.id.ParallelListRcVRecyclerV);
        assertEquals(3, tags.getAdapter().getItemCount());
        tapRow(browser.requireView().findViewById(R.id.ParallelListRcVRecyclerVL), 0);
        assertEquals(2, tags.getAdapter().getItemCount());

        tapRow(tags, 0);

        Intent filter = shadowOf(host).getNextStartedActivity();
        // The Intent the browser recorded is used to build the real filter page, so its extras are
        // checked by what the page lists.
        ProductTagFilterList page = Robolectric.buildActivity(ProductTagFilterList.class, filter).setup().get();
        idle();
        assertEquals(Arrays.asList("Jasmine green tea [1]", "Tea gift box [3]"), titles(page.findViewById(R.id.TagFilterRefreshListRcVMain)));
    }

    private ProductDetailV2 openDetail(String[] product) {
        ProductDetailV2 page = Robolectric.buildActivity(ProductDetailV2.class, new Intent(context, ProductDetailV2.class)
                .putExtra(context.getString(R.string.intentExtraArticleInfo), product)).setup().get();
        idle();
        return page;
    }

    /** The HTML of the rows the detail list shows. */
    private String shownHtml(RecyclerView rows) {
        // measure(0, 0) passes unspecified specs, and the fixed 1000×3000 layout makes the rows
        // bind before their WebViews are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row has two WebViews, and only the visible ones count. The shadow returns the
            // data last given to loadDataWithBaseURL.
            for (int id : new int[]{R.id.DetailListItemWebV1, R.id.DetailListItemWebV2}) {
                WebView web = rows.getChildAt(i).findViewById(id);
                if (web.getVisibility() == View.VISIBLE) html.append(shadowOf(web).getLastLoadDataWithBaseURL().data);
            }
        }
        return html.toString();
    }

    /**
     * Unlike ScreenTestBase.titles, this reads the laid-out children of one list only, uses the
     * second-generation title id, and does not shift the text.
     */
    private List<String> titles(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ProductListItemV2LblTitle)).getText().toString());
        }
        return titles;
    }

    /** The filter page in its custom id list mode (19). */
    private ProductTagFilterList openTagFilter(String productIds) {
        // The product ids are passed as one comma-separated string.
        ProductTagFilterList page = Robolectric.buildActivity(ProductTagFilterList.class, new Intent(context, ProductTagFilterList.class)
                .putExtra(context.getString(R.string.intentExtraIsNeedHideItem), 19)
                .putExtra(context.getString(R.string.intentExtraCustomCategoryID), productIds)).setup().get();
        idle();
        return page;
    }

    /**
     * The list is laid out first, because findViewHolderForAdapterPosition returns null for a row
     * that has no bound view.
     */
    private void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Depth-first search for the first view whose tag under id_item_info is a String[]. It returns
     * null when no view has one.
     */
    private View findChip(View view) {
        if (view.getTag(R.id.id_item_info) instanceof String[]) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View chip = findChip(((ViewGroup) view).getChildAt(i));
                if (chip != null) return chip;
            }
        }
        return null;
    }

    /**
     * Runs every task already due on the main looper, without moving its clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
