/*
 * Robolectric tests for the uiV1 Home activity. The item-type extra picks the first content
 * fragment and the action-bar title, drawer rows switch sections and categories, table and id
 * extras open an item's detail at once, and the My Order form looks up a customer before opening
 * ProductOrder. The helpers read the fragment in MainFramContentContent and the title label in the
 * action bar's custom view. tapDrawer opens the drawer on every call, so a section tapped in one
 * call shows its categories for the next.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home: the first page by item type, the drawer's sections, an item opened from a notification, the My Order lookup. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ScreenTestBase {

    private Intent ofType(int type) {
        return new Intent().putExtra(key(R.string.intentExtraItemType), type);
    }

    private Fragment content(Home home) {
        // Returns null when no fragment is attached to the content frame, so the class checks
        // would then throw NullPointerException.
        return home.getSupportFragmentManager().findFragmentById(R.id.MainFramContentContent);
    }

    private String title(Home home) {
        return ((TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.CActionBarLblTitle)).getText().toString();
    }

    /** Taps the menu label and returns the drawer's rows (Robolectric draws nothing, so the slide itself never runs). */
    private List<String> openDrawer(Home home) {
        home.getSupportActionBar().getCustomView().findViewById(R.id.CActionBarLblMenu).performClick();
        return titles(home, R.id.ListItemLblText);
    }

    /** Taps the drawer row showing the label (a section, or a category of an opened section). */
    private void tapDrawer(Home home, String label) {
        ExpandableListView nav = home.findViewById(R.id.mainExpandableList);
        openDrawer(home);
        // Only rows that the ExpandableListView currently holds as children are searched, so a row
        // outside them is reported as missing.
        for (int i = 0; i < nav.getChildCount(); i++) {
            View row = nav.getChildAt(i);
            TextView text = row.findViewById(R.id.ListItemLblText);
            if (text != null && label.equals(text.getText().toString())) {
                // performItemClick with the flat position from getPositionForView is handled as a
                // real tap would be, so a section expands and a category is selected.
                nav.performItemClick(row, nav.getPositionForView(row), 0);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    @Test
    public void theItemTypePicksTheFirstPage() {
        Class<?>[] pages = {ArticleListFragment.class, ArticleListFragment.class, ArticleListFragment.class,
                ContactListFragment.class, ArticleDetailFragment2.class, ProductListFragment.class};
        String[] titles = {"Promotions", "News", "Promotions", "Contact us", "About us", "Our products"};
        // Types 6 to 11 index both tables at type - 6: for type 9, index 3 gives
        // ContactListFragment titled "Contact us"; types 6 and 8 both land on the Promotions list.
        for (int type = 6; type <= 11; type++) {
            Home home = home(ofType(type));
            assertEquals(pages[type - 6], content(home).getClass());
            assertEquals(titles[type - 6], title(home));
        }
    }

    @Test
    public void theDrawerOpensEachSectionAndCategory() {
        Home home = home(ofType(7));
        // The drawer lists these five sections in this order.
        assertEquals(Arrays.asList("Our products", "Promotions", "Articles", "Contact us", "About us"), openDrawer(home));

        tapDrawer(home, "Contact us");
        assertEquals(ContactListFragment.class, content(home).getClass());
        assertEquals("Contact us", title(home));

        // Tapping "Articles" expands its categories, so the next call can find "Tea" among them.
        tapDrawer(home, "Articles");
        tapDrawer(home, "Tea");
        // Waits for the Articles list to be in place and filled before its titles are read.
        waitFor(() -> content(home) instanceof ArticleListFragment && !titles(home, R.id.ArticleTitleLblTitle).isEmpty());
        List<String> rows = titles(home, R.id.ArticleTitleLblTitle);
        assertEquals(Arrays.asList("New tea harvest"), rows);
        assertEquals("Tea", title(home));
    }

    @Test
    public void aCategoryFromMoreCategoryShowsItsTitle() {
        // Adds categories 5, 6 and 7 before Home is built, each from a six-item row.
        for (int i = 5; i <= 7; i++) db.insertCategory(new String[]{"" + i, "Shelf " + i, "0", "" + i, "0", "0"});
        Home home = home(ofType(11));
        tapDrawer(home, "Our products");
        tapDrawer(home, "More Category");
        RecyclerView categories = content(home).requireView().findViewById(R.id.ContentRecyclerViewRcV);
        // Each check lays the root view out again, so the list can bind row 1 before it is tapped.
        waitFor(() -> {
            SyncedApp.layOut(categories.getRootView());
            return categories.findViewHolderForAdapterPosition(1) != null;
        });
        tapRow(categories, 1);
        waitFor(() -> content(home) instanceof ProductListFragment);
        // The tapped row opens the product list under the title "Snacks".
        assertEquals("Snacks", title(home));
    }

    @Test
    public void aNotificationTapOpensTheItemsDetail() {
        // Table "tbl_product" with id "2" makes Home start the detail as soon as it is built,
        // without any tap.
        Home home = home(ofType(7).putExtra(key(R.string.intentExtraTableName), "tbl_product").putExtra(key(R.string.intentExtraID), "2"));

        Intent detail = nextStarted(home);
        assertEquals(ListItemDetail.class.getName(), detail.getComponent().getClassName());
        // A product opened this way is item type 5, carries only its own row, whose column 2 holds
        // the name, and hides the order controls.
        assertEquals(5, detail.getIntExtra(key(R.string.intentExtraItemType), 0));
        String[][] rows = ((com.sm3.model.UTBAIntentInfo) detail.getParcelableExtra(key(R.string.intentExtraUTBAInfo))).getPrimaryArrays();
        assertEquals(1, rows.length);
        assertEquals("Sesame crackers", rows[0][2]);
        assertTrue(detail.getBooleanExtra(key(R.string.intentExtraIsHideProductOrder), false));
    }

    @Test
    public void myOrderLooksTheCustomerUpByPhoneAndBirthDateAndOpensTheOrder() {
        Home home = home(ofType(7));
        // The task is run directly on the test thread with the "My Order" label, and idle lets the
        // form dialog appear before it is read.
        new HomeRefreshTask(home, "My Order").run();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.BuyerFormTxtPhone)).setText("09250000002");
        // pickDate sets the birth date through the form's date label view.
        SyncedApp.pickDate(form.findViewById(R.id.BuyerFormLblDOBValue), 1985, 10, 3);
        form.findViewById(R.id.BuyerFormLblSubmit).performClick();

        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent order = nextStarted(home);
        assertEquals(ProductOrder.class.getName(), order.getComponent().getClassName());
        // This extra is read as a String, unlike the int item types elsewhere, so getIntExtra
        // would return only its default.
        assertEquals("103", order.getStringExtra(key(R.string.intentExtraItemType)));
        // The matched customer is stored, with the name in column 1.
        assertEquals("Ko Min", db.getCustomer()[1]);
    }
}
