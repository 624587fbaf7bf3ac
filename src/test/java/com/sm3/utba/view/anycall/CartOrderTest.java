/*
 * Drives the My Cart page of AnycallMain under Robolectric against the ApiServer held by the
 * SyncedApp rule. Each test seeds the local DataRepository with a customer, synced company data
 * and basket lines, then opens the cart through the bottom bar and taps its controls. It checks
 * the totals shown, the OTP dialogs kept by AppHelper and the orders JSON the server received.
 * waitFor is used wherever the app answers only after a server call. waitForOrderResult keeps a
 * finished order from leaking into the next test, and the private helpers at the end build the
 * cart, lay out RecyclerView rows and advance the main looper.
 */
package com.sm3.utba.view.anycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sm3.utba.view.SyncedApp.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.font.FontIconCodec;
import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV2.ProductOrderV2;
import com.sm3.utba.view.SyncedApp;
import stubs.server.ApiServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Cart tab of AnycallMain (My Cart = OrderFormFragment) against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {
    /**
     * The rule sets up the app, server and helper before setUp runs, so setUp can copy them into
     * the fields.
     */
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    private ApiServer server;
    private Context context;
    private AppHelper helper;

    @Before
    public void setUp() throws Exception {
        server = synced.server;
        context = synced.context;
        helper = synced.helper;
        // Stores 3 under the splash-screen key with commit(), which writes synchronously, so the
        // value is in place before any activity in the test starts.
        helper.getPreferences(context.getString(R.string.appInfoSpfFileName)).edit()
                .putInt(context.getString(R.string.spfSplashScreenShowed), 3).commit();
    }

    @Test
    public void theOrderButtonSendsAVerifiedBuyersCartAndEmptiesIt() {
        // A returning customer: the app logs in with the saved phone and password.
        helper.saveCustomerCredentials(context, "09250000001", "cust-pass-1");
        addBuyerAndCart("250000001");
        Fragment cart = openCart();

        // With credentials saved, one tap of Order is expected to take the cart to the server
        // without any code being entered.
        cart.requireView().findViewById(R.id.OrderForm2LblOrder).performClick();
        waitForOrderResult();

        // The address comes from the customer row inserted by addBuyerAndCart, so finding it
        // proves the buyer went out with the cart.
        assertTrue(server.ordersJson().contains("\"address\":\"Road 1\""));
    }

    @Test
    public void aNewPhoneIsVerifiedByCodeAndCreatedAsCustomer() {
        addBuyerAndCart("250000009");
        Fragment cart = openCart();

        // Not verified yet: the order button opens the OTP request dialog.
        cart.requireView().findViewById(R.id.OrderForm2LblOrder).performClick();
        idle();
        // The first Send press asks the server for a code, and waitFor polls until the server has
        // recorded one for this phone.
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        waitFor(() -> server.lastOtp("250000009") != null);

        Dialog codeDialog = helper.getOtpDialog();
        ((EditText) codeDialog.findViewById(R.id.OTPTxtCode)).setText(server.lastOtp("250000009"));
        codeDialog.findViewById(R.id.OTPLblSend).performClick();
        waitFor(() -> helper.isSameCustomerPhone("09250000009"));
        waitForOrderResult();

        // The server now has the customer with the password the app saved.
        String password = helper.getCustomerCredentials(context)[1];
        // Registering the device with the locally saved password and getting token code 200 shows
        // the server holds that same password.
        helper.getDataHelper().registerDevice(helper.getApiUrl(), "1", "09250000009", password);
        assertEquals(200, helper.getApiTokenCode(context));
    }

    @Test
    public void aWrongCodeLeavesThePhoneUnverifiedAndAsksForTheCodeAgain() {
        addBuyerAndCart("250000009");
        Fragment cart = openCart();
        cart.requireView().findViewById(R.id.OrderForm2LblOrder).performClick();
        idle();
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        waitFor(() -> server.lastOtp("250000009") != null);

        Dialog codeDialog = helper.getOtpDialog();
        // Picks a code certain to differ from the server's: 111111 if the issued code is 000000,
        // otherwise 000000.
        String wrong = server.lastOtp("250000009").equals("000000") ? "111111" : "000000";
        ((EditText) codeDialog.findViewById(R.id.OTPTxtCode)).setText(wrong);
        codeDialog.findViewById(R.id.OTPLblSend).performClick();
        String retry = context.getString(R.string.otpVerifyError);
        // The dialog stays open, and its info label switching to otpVerifyError is the sign that
        // the verify call has returned.
        waitFor(() -> retry.equals(((TextView) codeDialog.findViewById(R.id.OTPLblInfo)).getText().toString()));

        assertFalse(helper.isSameCustomerPhone("09250000009"));
        // The single tea line is still in the basket, so nothing was ordered.
        assertEquals(1, helper.getLocalDatabase().countBasketItems(0, null));
    }

    @Test
    public void myOrderListsTheCustomersOrdersFromTheServer() {
        helper.saveCustomerCredentials(context, "09250000001", "cust-pass-1");
        addBuyerAndCart("250000001");
        Fragment cart = openCart();
        // The cart lives inside the tab fragment; tapping its second tab swaps the child in
        // CustomTabFragmentFlData for the order list.
        Fragment tabs = cart.getParentFragment();
        tabs.requireView().findViewById(R.id.CustomTabFragmentTabV2).performClick();
        idle();
        Fragment list = tabs.getChildFragmentManager().findFragmentById(R.id.CustomTabFragmentFlData);
        assertTrue(list instanceof OrderListFragment);

        RecyclerView orders = list.requireView().findViewById(R.id.OrderListRcV);
        waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getItemCount() > 0);
        // Row 0 of getOrders("1", "") is taken as the newest order; its column 6 must match the
        // first row's label, and its column 0 is what the row click passes as the item type.
        String[] newest = helper.getLocalDatabase().getOrders("1", "").get(0);
        View row = rowAt(orders, 0);
        assertEquals(newest[6], ((TextView) row.findViewById(R.id.OrderListItemLbl2)).getText().toString());

        row.performClick();
        Intent opened = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertEquals(ProductOrderV2.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest[0], opened.getStringExtra(context.getString(R.string.intentExtraItemType)));
    }

    @Test
    public void theCartShowsLinesWithTheirDiscountAndAQuantityStopsAtThePromoMaximum() {
        DataRepository db = helper.getLocalDatabase();
        helper.getDataHelper().syncAll("1");
        // The expected totals work out as follows: crackers 3 x 1200 = 3600 plus tea 2 x 3500 =
        // 7000 gives the 10,600 subtotal. The crackers' 10 takes 360 off (10% of 3600) and the
        // tea's -10 takes nothing off, so the total is 10,600 - 360 = 10,240.
        long crackers = db.insertOrderBasket(new String[]{"2", "10", "1200", "3", "1"}, false);
        db.insertOrderBasket(new String[]{"1", "-10", "3500", "2", "1"}, false);
        // The crackers' promotion allows at most 4 per order.
        db.updateBasketItem("" + crackers, "2", new String[]{"1200", "10", "max:4", "1", "1"}, null);
        View cart = showCart().requireView();
        assertEquals(money("10,600"), text(cart, R.id.OrderForm2LblSubTotalPrice));
        assertEquals("- " + money("360"), text(cart, R.id.OrderForm2LblDiscountValue));
        assertEquals(money("10,240"), text(cart, R.id.OrderForm2LblTotalPrice));
        // Row 0 is the first inserted line, the crackers, showing its quantity as 3x and its own
        // 360 off.
        View line = rowAt(cart.findViewById(R.id.OrderForm2RCV), 0);
        assertEquals(FontIconCodec.shiftCharsUp("3x"), text(line, R.id.OrderItem2LblQtyList));
        assertEquals("- " + money("360"), text(line, R.id.OrderItem2LblItemPromoValue));

        // Tapping the line opens an edit dialog. Starting from 3, the first Inc reaches the
        // maximum of 4 and the second is refused: promoMaxCountReachText appears in the OTP
        // dialog's info label and the quantity stays at 4.
        line.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.OrderItem2LblInc).performClick();
        edit.findViewById(R.id.OrderItem2LblInc).performClick();
        assertEquals(FontIconCodec.shiftCharsUp(context.getString(R.string.promoMaxCountReachText)),
                ((TextView) helper.getOtpDialog().findViewById(R.id.OTPLblInfo)).getText().toString());
        assertEquals("4", ((TextView) edit.findViewById(R.id.OrderItem2LblQty)).getText().toString());
        edit.findViewById(R.id.OrderItem2EditBtnSave).performClick();
        idle();

        // Save writes the quantity to basket column 3. With 4 crackers the total is 4800 - 480 +
        // 7000 for the tea = 11,320.
        assertEquals("4", db.getBasketRow((int) crackers)[3]);
        assertEquals(money("11,320"), text(cart, R.id.OrderForm2LblTotalPrice));
    }

    @Test
    public void deleteTakesOneTappedLineThenTheWholeCart() {
        addBuyerAndCart("250000001");
        DataRepository db = helper.getLocalDatabase();
        long crackers = db.insertOrderBasket(new String[]{"2", "10", "1200", "2", "1"}, false);
        // The crackers' promotion becomes an amount off: 150 a bag.
        db.insertPromoType(new String[]{"2", "Amount off", "xz", "0", "0"});
        // With 150 off each bag, the crackers line costs 2 x (1200 - 150) = 2100.
        db.updateBasketItem("" + crackers, "2", new String[]{"1200", "150", "", "2", "1"}, null);
        View cart = showCart().requireView();
        RecyclerView lines = cart.findViewById(R.id.OrderForm2RCV);

        // The first tap arms delete mode: each quantity becomes a trash mark that removes its line.
        cart.findViewById(R.id.OrderForm2LblBDelete).performClick();
        // Row 0 is the tea line, inserted first by addBuyerAndCart; removing it leaves one line
        // and a total of just the crackers' 2,100.
        rowAt(lines, 0).findViewById(R.id.OrderItem2LblQtyList).performClick();
        assertEquals(1, helper.getLocalDatabase().countBasketItems(0, null));
        assertEquals(money("2,100"), text(cart, R.id.OrderForm2LblTotalPrice));
        // Tapping Delete again opens a confirmation alert, and its positive button empties the
        // whole cart.
        cart.findViewById(R.id.OrderForm2LblBDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, helper.getLocalDatabase().countBasketItems(0, null));
        assertEquals(FontIconCodec.shiftCharsUp("No item in cart."), text(cart, R.id.OrderForm2LblNoData));
    }

    @Test
    public void aNewBuyerFillsTheFormVerifiesThePhoneAndTheFirstOrderIsStored() {
        helper.getDataHelper().syncAll("1");
        helper.getLocalDatabase().insertOrderBasket(new String[]{"2", "10", "1200", "1", "1"}, false);
        View cart = showCart().requireView();
        // With no customer stored, Order opens the buyer form dialog, which asks for a name and a
        // phone.
        cart.findViewById(R.id.OrderForm2LblOrder).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.BuyerForm2TxtName);
        ((EditText) form.findViewById(R.id.ProfilePhTxt)).setText("250000008");

        // A form without a name is refused: the field is marked and nothing is saved.
        form.findViewById(R.id.BuyerForm2LblSubmit).performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the refused field
        // carries its mark.
        assertNotNull(name.getCompoundDrawables()[2]);
        assertTrue(form.isShowing());
        assertNull(helper.getLocalDatabase().getCustomer());
        name.setText("Ko Ko");
        // Once a name is given, submitting goes on to the OTP dialog, which enterCode answers.
        form.findViewById(R.id.BuyerForm2LblSubmit).performClick();
        idle();
        enterCode("250000008");
        waitForOrderResult();

        // The promoted product passed the check and went out at its promotion price.
        assertTrue(server.ordersJson().contains("\"name\":\"Ko Ko\""));
        // The line carries the list price 1200 and the promotion price 1080 (1200 less 10%), so
        // one bag makes a total of 1080.
        assertTrue(server.ordersJson().contains("\"product_id\":2,\"quantity\":1,\"price\":\"1200\",\"discount\":\"1080\""));
        assertTrue(server.ordersJson().contains("\"total\":1080,"));
        assertEquals("OK", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.OrderSuccessLblBtnOK)).getText().toString());
        assertEquals(FontIconCodec.shiftCharsUp("No item in cart."), text(cart, R.id.OrderForm2LblNoData));
    }

    @Test
    public void aCustomersPhoneOnANewDeviceGetsANewPasswordByCodeAndOrders() {
        // The customer is stored locally but no credentials are saved, so Order leads to the OTP
        // dialog without a form, and the verified code sets a new password.
        helper.getLocalDatabase().insertCustomer(new String[]{"Mya Mya", "250000002", "1991-02-03", "0", "0", "Road 2", "1"});
        helper.getDataHelper().syncAll("1");
        helper.getLocalDatabase().insertOrderBasket(new String[]{"1", "-10", "3500", "1", "1"}, false);
        showCart().requireView().findViewById(R.id.OrderForm2LblOrder).performClick();
        idle();
        enterCode("250000002");
        waitForOrderResult();

        assertTrue(server.ordersJson().contains("\"name\":\"Mya Mya\""));
        String password = helper.getCustomerCredentials(context)[1];
        helper.getDataHelper().registerDevice(helper.getApiUrl(), "1", "09250000002", password);
        // Token code 200 with the saved password shows the server accepted the password set during
        // verification.
        assertEquals(200, helper.getApiTokenCode(context));
    }

    @Test
    public void theOrderCheckFirstReportsAChangedPriceAndAPreOrderItemStillGoesOut() {
        helper.saveCustomerCredentials(context, "09250000001", "cust-pass-1");
        addBuyerAndCart("250000001");
        DataRepository db = helper.getLocalDatabase();
        // Adds the gift box line: 1 x 15000.
        db.insertOrderBasket(new String[]{"3", "-10", "15000", "1", "1"}, false);
        // The tea costs 3500 on the server but 3000 in the cart.
        db.updateBasketItem("1", "1", new String[]{"3000", "-10", "", "0", "1"}, null);
        View cart = showCart().requireView();

        // The first Order tap only runs the check. It restores 3500 in basket column 4, reports
        // priceChangesText in the OTP dialog and sends nothing, and the total becomes 2 x 3500 +
        // 15000 = 22,000.
        cart.findViewById(R.id.OrderForm2LblOrder).performClick();
        waitFor(() -> "3500".equals(db.getBasketRow(1)[4]));
        String changes = ((TextView) helper.getOtpDialog().findViewById(R.id.OTPLblInfo)).getText().toString();
        assertTrue(changes.contains(context.getString(R.string.priceChangesText)));
        assertEquals(money("22,000"), text(cart, R.id.OrderForm2LblTotalPrice));
        assertFalse(server.ordersJson().contains("Tea gift box"));

        // The second tap sends the order, and the gift box goes out with a pre-order client note.
        cart.findViewById(R.id.OrderForm2LblOrder).performClick();
        waitForOrderResult();
        assertTrue(server.ordersJson().contains("\"client_note\":\"Pre-order 3 for Tea gift box\""));
    }

    /** Waits until the cart went out and the app showed the result, so that none of it reaches the next test. */
    private void waitForOrderResult() {
        // All three must hold together: the basket is empty, a latest dialog exists, and that
        // dialog holds the success OK button.
        waitFor(() -> helper.getLocalDatabase().countBasketItems(0, null) == 0 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.OrderSuccessLblBtnOK) != null);
    }

    /** Asks for a code in the open OTP dialog and enters the one the server sent. */
    private void enterCode(String phone) {
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        // The code is on the server before the app has handled the answer (it saves the request type).
        waitFor(() -> server.lastOtp(phone) != null && helper.getRequestOtpType() != 0);
        Dialog codeDialog = helper.getOtpDialog();
        ((EditText) codeDialog.findViewById(R.id.OTPTxtCode)).setText(server.lastOtp(phone));
        codeDialog.findViewById(R.id.OTPLblSend).performClick();
    }

    private static View rowAt(RecyclerView list, int position) {
        // A layout pass at a fixed 1000 x 3000 size makes the list bind its view holders; without
        // it findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Amounts are compared as the app shows them: the number, a space and Ks, passed through
     * FontIconCodec.shiftCharsUp.
     */
    private static String money(String amount) {
        return FontIconCodec.shiftCharsUp(amount + " Ks");
    }

    /** Buyer selected (status 1), the company's data synced, one cart line: 2 x product 1 at 3500. */
    private void addBuyerAndCart(String phone) {
        // openCart relies on this basket line, since 2 x 3500 = 7000 is the total it checks.
        helper.getLocalDatabase().insertCustomer(new String[]{"Aye Aye", phone, "1990-04-12", "0", "0", "Road 1", "1"});
        helper.getDataHelper().syncAll("1");
        helper.getLocalDatabase().insertOrderBasket(new String[]{"1", "-10", "3500", "2", "1"}, false);
    }

    private Fragment openCart() {
        Fragment cart = showCart();
        TextView total = cart.requireView().findViewById(R.id.OrderForm2LblTotalPrice);
        // formatMoney(7000) formats the expected figure the same way the page does.
        assertEquals(app.font.FontIconCodec.shiftCharsUp(helper.formatMoney(7000) + " Ks"), total.getText().toString());
        return cart;
    }

    /** The Cart tab of a started AnycallMain: its My Cart page. */
    private Fragment showCart() {
        // setup() takes the activity through create, start and resume. idle then lets its delayed
        // loads finish before the bottom bar's fourth item is tapped.
        AnycallMain main = Robolectric.buildActivity(AnycallMain.class).setup().get();
        idle();
        main.getCachedView(R.id.MainBtmActionBarItem4V).performClick();
        idle();
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.MainReplaceFrame);
        // The cart is the child fragment of the tab host held in MainReplaceFrame.
        Fragment cart = tabs.getChildFragmentManager().findFragmentById(R.id.CustomTabFragmentFlData);
        assertTrue(cart instanceof OrderFormFragment);
        return cart;
    }

    /** Runs what is due on the main thread, letting the app's short delays (10 ms loads) pass. */
    private void idle() {
        // idleFor moves the main looper's clock on by 20 ms and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
