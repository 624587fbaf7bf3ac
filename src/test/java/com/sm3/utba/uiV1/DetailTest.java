/*
 * Robolectric tests for ListItemDetail, a ViewPager screen with one row per page. open builds the
 * activity from rows and an item type, then waits until the current page's fragment has a view;
 * current asks the pager's adapter for the fragment at the current item. The tests check that
 * viewing an article sets column 15 of its row, which page class each item type gets, that the
 * order button counts into the basket, and that the location pin opens ShowCustomItemLocation with
 * one marker.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.sm3.model.UTBAIntentInfo;
import com.sm3.utba.anycall.R;
import com.sm3.utba.map.ShowCustomItemLocation;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ListItemDetail: paging through the rows, the page of each item type, ordering, the map. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends ScreenTestBase {

    private ListItemDetail open(int type, Vector<String[]> rows, int position) {
        UTBAIntentInfo info = new UTBAIntentInfo();
        // Contacts (type 3) travel in the secondary arrays and every other type in the primary
        // ones, as in the intents the list screens start.
        if (type == 3) info.setSecondaryArrays(rows.toArray(new String[0][])); else info.setPrimaryArrays(rows.toArray(new String[0][]));
        // intentExtraIsHideProductOrder is false, so the product order controls stay available for
        // the order-button test.
        ListItemDetail detail = Robolectric.buildActivity(ListItemDetail.class, new Intent(context, ListItemDetail.class)
                .putExtra(key(R.string.intentExtraUTBAInfo), info)
                .putExtra(key(R.string.intentExtraItemType), type)
                .putExtra(key(R.string.intentExtraSelectedPosition), position)
                .putExtra(key(R.string.intentExtraIsHideProductOrder), false)).setup().get();
        waitFor(() -> current(detail).getView() != null);
        return detail;
    }

    private Fragment current(ListItemDetail detail) {
        ViewPager pager = detail.findViewById(R.id.ArticleDetailVP);
        // Returns whatever fragment the adapter supplies for the current page; the cast fails if
        // it is not a Fragment.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private String readFlag(String id) {
        // Column 15 of the first matching article row; the tests read "0" before a row is viewed
        // and "1" after.
        return db.getArticleById(id).get(0)[15];
    }

    @Test
    public void swipingMovesThroughTheArticlesAndMarksEachOneRead() {
        Vector<String[]> rows = db.getCompanyArticles("1", "Anycall", 2);
        ListItemDetail detail = open(1, rows, 0);
        // Opening at position 0 marks only the first row; the second still reads "0".
        assertEquals("1", readFlag(rows.get(0)[0]));
        assertEquals("0", readFlag(rows.get(1)[0]));

        ((ViewPager) detail.findViewById(R.id.ArticleDetailVP)).setCurrentItem(1);
        ListItemDetail shown = detail;
        waitFor(() -> current(shown).getView() != null);
        // After the swipe the page is still an ArticleDetailFragment, now showing the second row's
        // title from column 3.
        assertEquals(ArticleDetailFragment.class, current(detail).getClass());
        assertEquals(rows.get(1)[3], ((TextView) current(detail).getView().findViewById(R.id.ArticleTitleLblTitle)).getText().toString());
        assertEquals("1", readFlag(rows.get(1)[0]));
    }

    @Test
    public void eachItemTypeHasItsPage() {
        db.setProductFavourite(1, "2");
        // Type 5 gets ArticleDetailFragment5, type 16 ArticleDetailFragment4 and type 3
        // ContactDetailFragment; the contact is opened at position 1 to show that the pager starts
        // on the selected row.
        assertEquals(ArticleDetailFragment5.class, current(open(5, db.getProductById("2", "1"), 0)).getClass());
        assertEquals(ArticleDetailFragment4.class, current(open(16, db.queryTable("1", "tbl_product"), 0)).getClass());
        Fragment contact = current(open(3, db.loadContacts(1), 1));
        assertEquals(ContactDetailFragment.class, contact.getClass());
        assertEquals(db.loadContacts(1).get(1)[2], ((TextView) contact.getView().findViewById(R.id.ArticleTitleLblTitle)).getText().toString());
    }

    @Test
    public void theOrderButtonOfAFavouriteProductAddsOneToTheBasketEachTap() {
        db.setProductFavourite(1, "2");
        View page = current(open(16, db.queryTable("1", "tbl_product"), 0)).getView();
        TextView count = page.findViewById(R.id.ArticleDetailFragmentLblOrderCount);
        // The count label stays hidden until something is ordered.
        assertEquals(View.GONE, count.getVisibility());

        page.findViewById(R.id.ArticleDetailFragmentLblOrder).performClick();
        page.findViewById(R.id.ArticleDetailFragmentLblOrder).performClick();

        // Two taps leave "2" in column 2 of the basket entry for product "2", and the label
        // becomes visible and shows the same number.
        assertEquals("2", db.getBasketItem("2")[2]);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void anArticlesLocationOpensTheMapWithItsMarker() throws Exception {
        ListItemDetail detail = open(1, db.getArticleById("1"), 0);
        titles(detail, R.id.ArticleTitleLblTitle);
        View pin = detail.findViewById(R.id.DetailListItemImgLoc);
        assertEquals(View.VISIBLE, pin.getVisibility());
        pin.performClick();

        Intent map = nextStarted(detail);
        assertEquals(ShowCustomItemLocation.class.getName(), map.getComponent().getClassName());
        // The map screen is built from the exact intent the pin started, so it receives the
        // article's extras.
        ShowCustomItemLocation shown = Robolectric.buildActivity(ShowCustomItemLocation.class, map).setup().get();
        idle();
        // The private map field is read by reflection, so renaming it makes getDeclaredField
        // throw; a single marker means only the article's location was placed.
        Field field = ShowCustomItemLocation.class.getDeclaredField("map");
        field.setAccessible(true);
        assertEquals(1, ((GoogleMap) field.get(shown)).markers.size());
    }
}
