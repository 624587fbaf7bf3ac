/*
 * Robolectric tests of ProductOrderV2 and ProductOrderList. They use the same SyncedApp rule and
 * sync as ScreenTestBase, but keep their own fields and add a customer before each test. Basket
 * tests seed lines, open ProductOrderV2 without extras and compare label texts in their shifted
 * form. Stored-order tests first call loadCustomerOrders, then open a page on one of those orders.
 * Outcomes are checked in the local database, in the ApiServer's orders JSON, and in the result
 * code or the started Intent that Robolectric records.
 */
package com.sm3.utba.uiV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sm3.utba.view.SyncedApp.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.font.FontIconCodec;
import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;
import stubs.server.ApiServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ProductOrderV2 (basket and stored order) and ProductOrderList against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class OrderPagesTest {
    /**
     * The rule supplies the server, context and helper that setUp copies into fields.
     */
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    private ApiServer server;
    private Context context;
    private AppHelper helper;
    private DataRepository db;

    @Before
    public void setUp() throws Exception {
        server = synced.server;
        context = synced.context;
        helper = synced.helper;
        helper.getDataHelper().syncAll("1");
        db = helper.getLocalDatabase();
        // A stored customer is present before any page opens, so the order pages have a buyer for
        // every test.
        db.insertCustomer(new String[]{"Aye Aye", "09250000001", "1990-04-12", "0", "0", "12 Pagoda Road", "1"});
    }

    @Test
    public void theOrderLabelUploadsTheBasketAndEmptiesIt() {
        // One line of 3500 × 2 with "-10" in its second field. The upload must carry quantity 2.
        db.insertOrderBasket(new String[]{"1", "-10", "3500", "2", "1"}, false);
        ProductOrderV2 page = Robolectric.buildActivity(ProductOrderV2.class).setup().get();
        idle();

        page.findViewById(R.id.OrderForm2LblOrder).performClick();
        // The basket count reaching 0 marks the end of the upload, which runs asynchronously after
        // the click.
        waitFor(() -> db.countBasketItems(0, null) == 0);

        assertTrue(server.ordersJson().contains("\"quantity\":2"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aDeletedLineLeavesTheTotalsOfTheLinesLeft() {
        // Lines of 1200 × 3 and 3500 × 2 make a subtotal of 3,600 + 7,000 = 10,600 Ks. Removing
        // the crackers leaves 7,000 Ks with no discount.
        db.insertOrderBasket(new String[]{"2", "10", "1200", "3", "1"}, false);
        db.insertOrderBasket(new String[]{"1", "-10", "3500", "2", "1"}, false);
        ProductOrderV2 page = Robolectric.buildActivity(ProductOrderV2.class).setup().get();
        idle();
        // The expected text goes through FontIconCodec.shiftCharsUp because these labels hold
        // their text in that shifted form.
        assertEquals(FontIconCodec.shiftCharsUp("10,600 Ks"), ((TextView) page.findViewById(R.id.OrderForm2LblSubTotalPrice)).getText().toString());

        // The delete label's first tap turns each quantity into a trash mark; the crackers' mark removes them.
        page.findViewById(R.id.OrderForm2lLblDelete).performClick();
        RecyclerView rows = page.findViewById(R.id.OrderForm2RCV);
        // The rows are laid out so that the view holder for position 0 exists before its quantity
        // view is clicked.
        SyncedApp.layOut(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.OrderItem2LblQtyList).performClick();

        assertEquals(1, db.countBasketItems(0, null));
        assertEquals(FontIconCodec.shiftCharsUp("7,000 Ks"), ((TextView) page.findViewById(R.id.OrderForm2LblSubTotalPrice)).getText().toString());
        // With only the tea left, the discount label reads "- 0 Ks" and the total equals the
        // subtotal.
        assertEquals(FontIconCodec.shiftCharsUp("- 0 Ks"), ((TextView) page.findViewById(R.id.OrderForm2LblDiscountValue)).getText().toString());
        assertEquals(FontIconCodec.shiftCharsUp("7,000 Ks"), ((TextView) page.findViewById(R.id.OrderForm2LblTotalPrice)).getText().toString());
    }

    @Test
    public void aPendingStoredOrderIsCancelledOnTheServerAndLocally() {
        loadCustomerOrders();
        // The page is opened on stored order 102, passed as a String item type, with the
        // single-icon flag set.
        ProductOrderV2 page = Robolectric.buildActivity(ProductOrderV2.class, new Intent(context, ProductOrderV2.class)
                .putExtra(context.getString(R.string.intentExtraIsUseSingleIcon), true)
                .putExtra(context.getString(R.string.intentExtraItemType), "102")).setup().get();
        idle();
        assertEquals("Pending", ((TextView) page.findViewById(R.id.OrderInfoLblOrderStatusValue)).getText().toString());
        // Two bags at 1200 sent at 1080 each.
        assertEquals(FontIconCodec.shiftCharsUp("- 240 Ks"), ((TextView) page.findViewById(R.id.OrderForm2LblDiscountValue)).getText().toString());

        // On a pending stored order, the order label starts the cancellation, which goes through
        // the OTP dialog before anything is sent.
        page.findViewById(R.id.OrderForm2LblOrder).performClick();
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        waitFor(page::isFinishing);

        // Status 6 is written at index 6 of the local record. In the regex, (?s) lets .* cross
        // line breaks, and [^}]* keeps the status match inside the same JSON object as id 102.
        assertEquals("6", db.getOrderRecord("102")[6]);
        assertTrue(server.ordersJson().matches("(?s).*\"id\":102,[^}]*\"order_status_id\":6,.*"));
        // The page returns result code 15 when it finishes.
        assertEquals(15, shadowOf(page).getResultCode());
    }

    @Test
    public void theOrderHistoryListsTheOrdersAndOpensTheTappedOne() {
        loadCustomerOrders();
        ProductOrderList list = Robolectric.buildActivity(ProductOrderList.class, new Intent(context, ProductOrderList.class)
                .putExtra(context.getString(R.string.intentExtraID), "1")
                .putExtra(context.getString(R.string.intentExtraTagsByItem), "")).setup().get();
        // Advances the main looper by 10 ms so that the list's load is posted before the rows are
        // laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        RecyclerView rows = list.findViewById(R.id.OrderListRcV);
        // measure(0, 0) passes unspecified specs, and the 1000×3000 layout then makes both order
        // rows bind so they can be tapped.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertEquals(2, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent opened = shadowOf(list).getNextStartedActivity();
        // Row 0 opens the first order that db.getOrders returns for customer "1", passed as a
        // String item type.
        assertEquals(db.getOrders("1", "").get(0)[0], opened.getStringExtra(context.getString(R.string.intentExtraItemType)));
    }

    /** The verified customer's orders (102 pending, 101 delivered) as the My Order tab loads them. */
    private void loadCustomerOrders() {
        // Credentials are saved before the token is cleared and the basket call is made with the
        // customer folder, because that call reads them.
        helper.saveCustomerCredentials(context, "09250000001", "cust-pass-1");
        helper.getDataHelper().clearToken();
        helper.getDataHelper().submitOrderBasket("1", null, null, null, context.getString(R.string.apiFolderCustomer));
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock, unlike the 50
     * ms idle in ScreenTestBase.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
