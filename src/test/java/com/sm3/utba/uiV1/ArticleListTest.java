/*
 * Robolectric tests for the uiV1 article lists: the news page's tag strip and search, the
 * favourites fragment ArticleListFragment2, and the by-tags page opened for a product. Screens are
 * built through ScreenTestBase helpers, and each check waits with waitFor for the list's rows
 * before reading their ArticleTitleLblTitle texts in order. Row taps are checked through the next
 * started intent, whose extras carry the item type, the selected position and the row data.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sm3.model.UTBAIntentInfo;
import com.sm3.utba.anycall.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ArticleListFragment (browse, search, tag filter), ArticleListFragment2 (favourites), ArticleListByTags. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest extends ScreenTestBase {

    private Home news() {
        // Item type 7 opens Home on its News page, as the type table in HomeTest shows.
        return home(new Intent().putExtra(key(R.string.intentExtraItemType), 7));
    }

    @Test
    public void theTagStripNarrowsTheNewsToTheTappedFilterTag() {
        Home home = news();
        // Both articles are listed before any filter is applied.
        assertEquals(Arrays.asList("New tea harvest", "Snack week: 10% off"), titles(home, R.id.ArticleTitleLblTitle));

        // The chip is matched on its exact text, brackets included.
        TextView organic = chip(home, "[Organic]");
        organic.performClick();
        waitFor(() -> titles(home, R.id.ArticleTitleLblTitle).size() == 1);
        assertEquals(Collections.singletonList("Snack week: 10% off"), titles(home, R.id.ArticleTitleLblTitle));

        // A second tap on the same chip removes the filter, so both articles return.
        organic.performClick();
        waitFor(() -> titles(home, R.id.ArticleTitleLblTitle).size() == 2);
    }

    private TextView chip(Home home, String label) {
        View strip = home.findViewById(R.id.MainHeaderScroll);
        // Only the strip's touchable views are searched; when no text matches, an AssertionError
        // names the missing label.
        for (View v : strip.getTouchables()) if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void aSearchAsksTheServerAndItsResultOpensAsAnUnmarkedDetail() {
        Home home = news();
        View bar = home.getSupportActionBar().getCustomView();
        // Tapping the search label replaces the action bar's custom view, so the view is read
        // again before the field and button are looked up.
        bar.findViewById(R.id.CActionBarLblSearch).performClick();
        View search = home.getSupportActionBar().getCustomView();
        ((EditText) search.findViewById(R.id.ActionBarSearchTxtSearch)).setText("harvest");
        search.findViewById(R.id.ActionBarSearchLblSearch).performClick();
        // Of the two articles, only "New tea harvest" contains "harvest".
        waitFor(() -> titles(home, R.id.ArticleTitleLblTitle).size() == 1);
        assertEquals(Collections.singletonList("New tea harvest"), titles(home, R.id.ArticleTitleLblTitle));

        tapRow(home.findViewById(R.id.ContentRecyclerViewRcV), 0);
        Intent detail = nextStarted(home);
        // A search hit opens as item type 1 with intentExtraIsNeedHideItem set to true.
        assertEquals(1, detail.getIntExtra(key(R.string.intentExtraItemType), 0));
        assertEquals(true, detail.getBooleanExtra(key(R.string.intentExtraIsNeedHideItem), false));
    }

    @Test
    public void favouritesListArticlesAndProductsAndOpenTheirCombinedDetail() {
        // One article and one product are marked favourite, so the list must show both kinds.
        db.setArticleFavourite(1, "1");
        db.setProductFavourite(1, "2");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view exists before waitFor starts
        // checking.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ArticleListFragment2()).commitNow();
        waitFor(() -> titles(host, R.id.ArticleTitleLblTitle).size() == 2);
        // The article is listed before the product.
        assertEquals(Arrays.asList("New tea harvest", "Sesame crackers"), titles(host, R.id.ArticleTitleLblTitle));

        tapRow(host.findViewById(R.id.ContentRecyclerViewRcV), 1);
        Intent detail = nextStarted(host);
        // Item type 16 is the combined favourites detail, and the selected position matches the
        // tapped row, 1.
        assertEquals(16, detail.getIntExtra(key(R.string.intentExtraItemType), 0));
        assertEquals(1, detail.getIntExtra(key(R.string.intentExtraSelectedPosition), -1));
        String[][] rows = ((UTBAIntentInfo) detail.getParcelableExtra(key(R.string.intentExtraUTBAInfo))).getPrimaryArrays();
        // The last column of each row names the table it came from, so the product row ends with
        // "tbl_product".
        assertEquals("tbl_product", rows[1][rows[1].length - 1]);
    }

    @Test
    public void aProductsTagsListTheArticlesCarryingThem() {
        // The photo-prefix extra becomes the toolbar title; the tags are those that
        // getProductTagName("2", "1") returns, and the company row is the one for id 1.
        ArticleListByTags page = Robolectric.buildActivity(ArticleListByTags.class, new Intent(context, ArticleListByTags.class)
                .putExtra(key(R.string.intentExtraArticlePhotoPrefix), "Sesame crackers")
                .putExtra(key(R.string.intentExtraTagsByItem), db.getProductTagName("2", "1"))
                .putExtra(key(R.string.intentExtraCompanyInfo), db.getCompanyInfoById(1))).setup().get();
        // Waits for any row rather than a set count, then asserts the single expected article.
        waitFor(() -> !titles(page, R.id.ArticleTitleLblTitle).isEmpty());

        assertEquals(Collections.singletonList("Snack week: 10% off"), titles(page, R.id.ArticleTitleLblTitle));
        assertEquals("Sesame crackers", ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.MainFramContentToolBar)).getTitle().toString());
    }
}
