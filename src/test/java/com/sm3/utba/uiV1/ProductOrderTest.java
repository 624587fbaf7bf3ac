/*
 * Robolectric tests of the ProductOrder basket page and of My Order reached through
 * HomeRefreshTask. Each test seeds basket lines with insertOrderBasket and opens the page through
 * basket(), which waits for the list adapter and lays the window out so that rows can be tapped.
 * The line editor and the buyer form are then driven through ShadowDialog's latest dialog. A line
 * edit takes effect only after it is saved from the editor dialog. Results are checked in the
 * total label, in toasts, in the local database and in the orders JSON that the ApiServer
 * received.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sm3.utba.anycall.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ProductOrder: the basket, its line editor, the buyer form and the upload; My Order through HomeRefreshTask. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest extends ScreenTestBase {

    private ProductOrder basket(Intent extras) {
        ProductOrder page = Robolectric.buildActivity(ProductOrder.class, extras.setClass(context, ProductOrder.class)).setup().get();
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.OrderFormRCV)).getAdapter() != null);
        // The returned list is discarded. The call is made only because titles() measures and lays
        // out the window three times and idles, which gives the rows view holders that tapRow can
        // click.
        titles(page, R.id.OrderItemLblItemName);
        return page;
    }

    /**
     * Returns the label as displayed, grouped and with its unit, for example "7,000 Ks".
     */
    private String total(ProductOrder page) {
        return ((TextView) page.findViewById(R.id.OrderFormLblTotalPrice)).getText().toString();
    }

    @Test
    public void editingALineChangesItsQuantityAndTheTotal() {
        // One line: 2 × 3500 gives the 7,000 Ks checked below. One increment raises this to 3 ×
        // 3500 = 10,500 Ks.
        db.insertOrderBasket(new String[]{"1", "0", "3500", "2", "1"}, false);
        ProductOrder page = basket(new Intent());
        assertEquals("7,000 Ks", total(page));

        tapRow(page.findViewById(R.id.OrderFormRCV), 0);
        Dialog editor = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.OrderItemLblInc).performClick();
        editor.findViewById(R.id.OrderItemEditBtnSave).performClick();
        // Runs the queued UI work so that the total label is refreshed before it is read.
        idle();
        assertEquals("10,500 Ks", total(page));

        // After the page is left, the stored line for product 1 must hold quantity 3 at index 2 of
        // the record.
        page.onBackPressed();
        assertEquals("3", db.getBasketItem("1")[2]);
    }

    @Test
    public void anOrderAsksForTheBuyersRequiredFieldsThenReachesTheServer() throws Exception {
        // Two lines: product 2 at 1200 × 3 and product 1 at 3500 × 1. Product 1 is then lowered to
        // 0 below.
        db.insertOrderBasket(new String[]{"2", "0", "1200", "3", "1"}, false);
        db.insertOrderBasket(new String[]{"1", "0", "3500", "1", "1"}, false);
        ProductOrder page = basket(new Intent());
        // The tea is set to 0: it is not part of the order.
        tapRow(page.findViewById(R.id.OrderFormRCV), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.OrderItemLblDec).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.OrderItemEditBtnSave).performClick();
        // The first submit is made with the buyer form empty, so a toast asks for the required
        // fields.
        page.findViewById(R.id.OrderFormLblOrder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.BuyerFormLblSubmit).performClick();
        assertEquals("Please insert the require fields!", ShadowToast.getTextOfLatestToast());

        // The order label is tapped again, and the name and phone are filled into the buyer form
        // it opens.
        page.findViewById(R.id.OrderFormLblOrder).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.BuyerFormTxtName)).setText("Aye Aye");
        ((EditText) form.findViewById(R.id.BuyerFormTxtPhone)).setText("09250000001");
        form.findViewById(R.id.BuyerFormLblSubmit).performClick();
        // The page finishes only after the upload, so this wait also covers the request to the
        // server.
        waitFor(page::isFinishing);

        assertEquals("Order sent", ShadowToast.getTextOfLatestToast());
        JSONArray orders = new JSONArray(server.ordersJson());
        // The newest order is the last entry in the server's JSON. Its id selects the basket lines
        // saved under it, and only one remains because the zero-quantity line is left out.
        String orderId = orders.getJSONObject(orders.length() - 1).getString("id");
        assertTrue(server.ordersJson().contains("Aye Aye"));
        assertEquals(1, db.getBasketItems(1, orderId).length);
    }

    @Test
    public void myOrderAsksForTheBuyerFirstThenShowsTheSentOrderReadOnly() {
        // Home is opened with 7 in the item-type extra. HomeRefreshTask is then run directly on
        // the test thread, first while no customer is stored.
        Home home = home(new Intent().putExtra(key(R.string.intentExtraItemType), 7));
        new HomeRefreshTask(home, "My Order").run();
        idle();
        // With no customer yet, the dialog that opens is the buyer form, which is recognised by
        // its phone field.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.BuyerFormTxtPhone));

        // Seeds a customer, a basket line (1200 × 3) and an order item that links the two through
        // their returned row ids. The next My Order run can then open the sent order.
        long buyer = db.insertCustomer(new String[]{"Aye Aye", "09250000001", "1990-04-12", "", "", "", "1"});
        long line = db.insertOrderBasket(new String[]{"2", "0", "1200", "3", "1"}, false);
        db.saveOrderItem(new String[]{"7", "0", "0", "1", "" + buyer, "", "3"}, (int) line);
        new HomeRefreshTask(home, "My Order").run();
        idle();

        Intent opened = nextStarted(home);
        // Here the item type arrives as the String "7", not as an int extra.
        assertEquals("7", opened.getStringExtra(key(R.string.intentExtraItemType)));
        ProductOrder page = basket(opened);
        assertEquals(View.GONE, page.findViewById(R.id.OrderFormLblOrder).getVisibility());
        // Read-only view: the order label is hidden and the total is 3 × 1200 = 3,600 Ks.
        assertEquals("3,600 Ks", total(page));
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(page.findViewById(R.id.OrderFormRCV), 0);
        // A row tap opens no editor, so the latest dialog is still the one from before the tap.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
