/*
 * Exercises AnycallMain and the pages behind its five bottom-bar tabs, against the ApiServer of a
 * SyncedApp rule that keeps AsyncTasks on a background thread. Most tests sync company 1, mark the
 * splash as shown and call start, which waits until the wait view is gone and Home has a product
 * adapter. The first-run tests skip start and watch the splash or a start sync that the server
 * holds back. Tabs are switched with openTab, two-tab pages are unwrapped with inner, and texts
 * lays lists out 5000 pixels tall so their rows exist as children. Screens the app would open are
 * checked through the next started Intent, not launched; the about page is the one exception.
 */
package com.sm3.utba.view.anycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sm3.utba.view.SyncedApp.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.helper.AppHelper;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV1.ListItemDetail;
import com.sm3.utba.uiV2.ChatFragment;
import com.sm3.utba.uiV2.CompanyAbout;
import com.sm3.utba.uiV2.ContactListFragment;
import com.sm3.utba.uiV2.ProductDetailV2;
import com.sm3.utba.uiV2.ProductSearchList;
import com.sm3.utba.uiV2.ProductTagFilterList;
import com.sm3.utba.uiV2.ProfileFragment;
import com.sm3.utba.uiV2.TagFeatureListFragment;
import com.zoho.livechat.android.ZohoLiveChat;
import com.sm3.utba.view.SyncedApp;
import stubs.server.ApiServer;

import java.time.Duration;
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
import org.robolectric.util.ReflectionHelpers;

/** The Anycall start screen (AnycallMain) and its Home, Category, Chat and Anycall tabs on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class AnycallMainTest {
    /**
     * False keeps sync and OTP work on a background thread, so the tests poll with waitFor.
     */
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    private ApiServer server;
    private Context context;
    private AppHelper helper;

    /**
     * Both settings are stored locally before every test; settingsOnTheServer deletes them again
     * for the tests that need them to arrive by sync.
     */
    @Before
    public void setUp() throws Exception {
        server = synced.server;
        context = synced.context;
        helper = synced.helper;
        // The company's settings for this build (the server sends them as banners): the Home's
        // categories and the categories of its "Latest" products, in the stand-in data's ids.
        setting(90, "#setting: 10categories", "<p>1,2,3</p>");
        setting(91, "#setting: main_menu_product_sort_cat", "<p>1,2</p>");
    }

    @Test
    public void theFirstRunShowsTheSplashOverTheBundledData() {
        // With the server stopped there is nothing to sync from, yet Home still lists the three
        // products.
        server.stop();
        server = null;
        AnycallMain main = Robolectric.buildActivity(AnycallMain.class).setup().get();

        assertEquals(View.VISIBLE, main.getCachedView(R.id.MainSplashV).getVisibility());
        // The splash pager has five pages.
        assertEquals(5, ((ViewPager) main.getCachedView(R.id.SplashMainVP)).getAdapter().getCount());
        waitFor(() -> home(main) != null && list(home(main)).getAdapter() != null);
        // The leading null is the Latest header, which has no title label; the bracketed number is
        // the product's id, as in "Tea gift box [3]" for id 3.
        assertEquals(Arrays.asList(null, "Jasmine green tea [1]", "Sesame crackers [2]", "Tea gift box [3]"), texts(list(home(main)), R.id.ProductListItemV2LblTitle));
    }

    @Test
    public void theFirstRunsHomeShowsWhatItsStartSyncStored() {
        settingsOnTheServer();
        AnycallMain main;
        synchronized (server) {
            // The server holds the start sync until the app shows its first page or its wait dialog.
            main = Robolectric.buildActivity(AnycallMain.class).setup().get();
            // Inside the block the server holds the sync; waitFor ends as soon as Home or the wait
            // dialog appears, and leaving the block lets the sync go on.
            waitFor(() -> home(main) != null || ShadowDialog.getLatestDialog() != null);
        }
        // The second wait lasts until the released sync has ended and the wait view is gone.
        waitFor(() -> home(main) != null && list(home(main)).getAdapter() != null && main.getCachedView(R.id.MainRTWaitV).getVisibility() == View.GONE);

        assertEquals(Arrays.asList(null, "Jasmine green tea [1]", "Sesame crackers [2]", "Tea gift box [3]"), texts(list(home(main)), R.id.ProductListItemV2LblTitle));
    }

    @Test
    public void aPullShowsTheHomeCategoriesTheStartSyncStored() {
        helper.getDataHelper().syncAll("1");
        // The settings exist only on the server, so only the start sync inside start can store
        // them.
        settingsOnTheServer();
        AnycallMain main = start();
        GridLayout categories = home(main).requireView().findViewById(R.id.MainCategoryGridV);

        pull(home(main).requireView(), R.id.MainNestedSwipeL);
        // After the pull the grid is rebuilt from what was stored; waitFor polls until it has two
        // entries.
        waitFor(() -> categories.getChildCount() == 2);
    }

    @Test
    public void laterRunsSyncAtStartAndTheTabsSwitchTheirPages() {
        helper.getDataHelper().syncAll("1");
        // Product 3 gets a wrong local name, so reading "Tea gift box" again proves start synced
        // over the existing data.
        rename("3", "stale");
        // The counter is static and may carry over from earlier tests, so the test compares
        // against its value at this point.
        int chats = ZohoLiveChat.Chat.shown;
        AnycallMain main = start();

        assertEquals(View.GONE, main.getCachedView(R.id.MainSplashV).getVisibility());
        assertEquals("Tea gift box", helper.getLocalDatabase().getProductsByIds("3", 0).get(0)[2]);
        assertTrue(openTab(main, R.id.MainBtmActionBarItem2V) instanceof TagFeatureListFragment);
        Fragment chat = openTab(main, R.id.MainBtmActionBarItem3V);
        assertTrue(chat instanceof ChatFragment);
        // Opening the Chat tab raises the counter by exactly one.
        assertEquals(chats + 1, ZohoLiveChat.Chat.shown);
        assertTrue(shadowOf((WebView) chat.requireView().findViewById(R.id.DetailListItemWebV1)).getLastLoadedUrl().endsWith("/chat.html"));
        // Tabs 4 and 5 are two-tab pages, so the check goes to the page shown inside them.
        assertTrue(inner(openTab(main, R.id.MainBtmActionBarItem4V)) instanceof OrderFormFragment);
        assertTrue(inner(openTab(main, R.id.MainBtmActionBarItem5V)) instanceof ContactListFragment);
        Fragment home = openTab(main, R.id.MainBtmActionBarItem1V);
        // Switching back to tab 1 shows Home with the synced name again.
        assertTrue(texts(list(home), R.id.ProductListItemV2LblTitle).contains("Tea gift box [3]"));
    }

    @Test
    public void theHomeShowsBannersCategoriesAndProductsAndOpensTheirScreens() {
        helper.getDataHelper().syncAll("1");
        AnycallMain main = start();
        View page = home(main).requireView();
        RecyclerView products = list(home(main));

        // The header row again gives null; the three prices follow the products' order.
        assertEquals(Arrays.asList(null, "3,500 Ks", "1,080 Ks+", "15,000 Ks"), texts(products, R.id.ProductListItemV2LblPrice));
        // Child 0 is the header, so child 1 is the first product.
        products.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailV2.class.getName(), detail.getComponent().getClassName());
        // Element 2 of the article info row is the product's name.
        assertEquals("Jasmine green tea", detail.getStringArrayExtra(context.getString(R.string.intentExtraArticleInfo))[2]);
        // A product of a series (it has filter tags) lists the series instead.
        products.getChildAt(2).performClick();
        assertEquals(ProductTagFilterList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        GridLayout categories = page.findViewById(R.id.MainCategoryGridV);
        assertEquals(2, categories.getChildCount());
        assertEquals("Snacks", ((TextView) categories.getChildAt(1).findViewById(R.id.CategoryIconLblText)).getText().toString());
        categories.getChildAt(1).performClick();
        // Element 1 of the category extra is the category's name.
        assertEquals("Snacks", shadowOf(main).getNextStartedActivity().getStringArrayExtra(context.getString(R.string.intentExtraItemPrefix))[1]);

        // Two banners page without end; "Snack picks" (action 2) lists its category.
        ViewPager banners = page.findViewById(R.id.MainNestedVP);
        // A ViewPager creates no page views until it is measured and laid out, and getChildAt(0)
        // needs one.
        banners.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        banners.layout(0, 0, 1080, 500);
        banners.getChildAt(0).findViewById(R.id.ImageLableImgV).performClick();
        Intent filter = shadowOf(main).getNextStartedActivity();
        // The banner's intent carries 19 in the hide-item extra and category id "2".
        assertEquals(19, filter.getIntExtra(context.getString(R.string.intentExtraIsNeedHideItem), 0));
        assertEquals("2", filter.getStringExtra(context.getString(R.string.intentExtraCustomCategoryID)));

        page.findViewById(R.id.MainNestedSearchV).performClick();
        assertEquals(ProductSearchList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCategoryTabListsTheCategoriesAndTheirSubTags() {
        helper.getDataHelper().syncAll("1");
        // A sub-category tag on the green tea, as the Category tab's "[sub" prefix asks for.
        helper.getLocalDatabase().insertTagRow(new String[]{"9", "[sub Green tea]", "", "0", "0"});
        // Product 1 is linked to tag 9 through tbl_product_tag, the table named in the call.
        helper.getLocalDatabase().insertProductTag(new String[]{"1", "9"}, "tbl_product_tag");
        AnycallMain main = start();
        Fragment tab = openTab(main, R.id.MainBtmActionBarItem2V);

        assertEquals(Arrays.asList("Tea", "Snacks"), texts(tab.requireView().findViewById(R.id.ParallelListRcVRecyclerVL), R.id.ImageLableLblText));
        RecyclerView tags = tab.requireView().findViewById(R.id.ParallelListRcVRecyclerV);
        // Tea's tag list starts with Show All, followed by the inserted sub tag.
        assertEquals(Arrays.asList("Show All", "[sub Green tea]"), texts(tags, R.id.CategoryIconLblText));
        tags.getChildAt(0).performClick();
        Intent filter = shadowOf(main).getNextStartedActivity();
        // Element 2 is the comma-joined ids of the category's products: "1,3" for Tea, and below
        // "2" for Snacks.
        assertEquals("1,3", filter.getStringArrayExtra(context.getString(R.string.intentExtraItemPrefix))[2]);

        // Snacks has no sub tags: "Show All" still lists its products.
        RecyclerView categories = tab.requireView().findViewById(R.id.ParallelListRcVRecyclerVL);
        categories.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Show All"), texts(tags, R.id.CategoryIconLblText));
        tags.getChildAt(0).performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringArrayExtra(context.getString(R.string.intentExtraItemPrefix))[2]);

        // A category new on the server shows after a pull.
        server.addCopy("categories", "2", "id", 5, "name", "Crafts", "priority", 5, "updated_at", "2024-07-01 00:00:00");
        pull(tab.requireView(), R.id.ParallelListRcVSwipeRL);
        // The server now has the Crafts category; the pull syncs it and waitFor polls the left
        // list until it shows.
        waitFor(() -> texts(categories, R.id.ImageLableLblText).contains("Crafts"));
    }

    @Test
    public void theShopsListTheContactsAndTheirLinksDial() {
        helper.getDataHelper().syncAll("1");
        AnycallMain main = start();
        Fragment shops = inner(openTab(main, R.id.MainBtmActionBarItem5V));
        RecyclerView list = shops.requireView().findViewById(R.id.ContentRecyclerViewRcV);

        // The contacts are listed as Delivery desk, then Main shop.
        assertEquals(Arrays.asList("Delivery desk", "Main shop"), texts(list, R.id.ArticleTitleLblTitle));
        View desk = list.getChildAt(0);
        assertEquals(View.VISIBLE, desk.findViewById(R.id.ArticleTitleImgLogo).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) desk.findViewById(R.id.MainListItemLlThumbnail)).getChildCount());
        WebView body = desk.findViewById(R.id.ArticleTitleWebVBdText);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Desk"));
        // The desk shows a logo and one thumbnail, while Main shop hides its thumbnail holder.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.MainListItemLlThumbnail).getVisibility());

        // The WebViewClient is called as a tapped link in the body would call it; the app answers
        // with ACTION_DIAL on the same tel: URI.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:09250000200");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09250000200", dial.getDataString());
        desk.findViewById(R.id.MainListItemRlContents).performClick();
        assertEquals(ListItemDetail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProfileSavesItsFieldsAndThreeWrongCodesBlockTheCodeField() {
        helper.getDataHelper().syncAll("1");
        AnycallMain main = start();
        Fragment tabs = openTab(main, R.id.MainBtmActionBarItem5V);
        // The second tab of the Anycall two-tab page is the profile.
        tabs.requireView().findViewById(R.id.CustomTabFragmentTabV2).performClick();
        idle();
        View page = ((ProfileFragment) inner(tabs)).requireView();

        page.findViewById(R.id.ProfileLblUpdate).performClick();
        ((EditText) page.findViewById(R.id.ProfileTxtName)).setText("Su Su");
        ((EditText) page.findViewById(R.id.ProfilePhTxt)).setText("09250000009");
        ((EditText) page.findViewById(R.id.ProfileTxtAddress)).setText("Road 9");
        // Months count from 0, so month 3 is stored as 1990-04-12.
        SyncedApp.pickDate(page.findViewById(R.id.ProfileLlBDHolder), 1990, 3, 12);
        page.findViewById(R.id.ProfileLblUpdate).performClick();
        // Elements 1 to 4 are name, phone, birthday and address; the phone typed as 09250000009 is
        // stored as 250000009.
        assertEquals(Arrays.asList("Su Su", "250000009", "1990-04-12", "Road 9"), Arrays.asList(helper.getLocalDatabase().getCustomer()).subList(1, 5));
        // After a save the name field is no longer focusable.
        assertFalse(page.findViewById(R.id.ProfileTxtName).isFocusable());

        page.findViewById(R.id.ProfileLblVerify).performClick();
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        waitFor(() -> server.lastOtp("09250000009") != null && helper.getRequestOtpType() != 0);
        // Picks a code sure to differ from the real one: 000000, or 111111 if 000000 is the real
        // code.
        String wrong = server.lastOtp("09250000009").equals("000000") ? "111111" : "000000";
        Dialog codeDialog = helper.getOtpDialog();
        EditText codeField = codeDialog.findViewById(R.id.OTPTxtCode);
        // Each round waits for the cleared field, because the check runs on the background thread.
        for (int i = 0; i < 3; i++) {
            codeField.setText(wrong);
            codeDialog.findViewById(R.id.OTPLblSend).performClick();
            // A refused code is cleared from the field.
            waitFor(() -> codeField.getText().length() == 0);
            assertEquals(context.getString(R.string.otpVerifyError), ((TextView) codeDialog.findViewById(R.id.OTPLblInfo)).getText().toString());
        }

        // The third wrong code hides the field for five minutes.
        assertEquals(View.GONE, codeField.getVisibility());
        assertTrue(helper.isOtpLockedFiveMin());
        // The locked attempt leaves the number unverified.
        assertFalse(helper.isSameCustomerPhone("09250000009"));
    }

    @Test
    public void theAboutIconShowsTheCompanysPage() {
        helper.getDataHelper().syncAll("1");
        AnycallMain main = start();
        Fragment tabs = openTab(main, R.id.MainBtmActionBarItem5V);
        tabs.requireView().findViewById(R.id.CustomTabFragmentTabV2).performClick();
        idle();

        inner(tabs).requireView().findViewById(R.id.ProfileLblAboutIcon).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        // The about activity is built from the Intent the icon started, so it gets the same
        // extras.
        CompanyAbout page = Robolectric.buildActivity(CompanyAbout.class, about).setup().get();
        idle();
        RecyclerView rows = page.findViewById(R.id.ContentArticleDetailFragRcV);
        // A 5000-pixel height lets the first row bind its web view before the loaded HTML is read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 5000);
        WebView web = rows.getChildAt(0).findViewById(R.id.DetailListItemWebV1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Tea, snacks and gifts since 1998."));
    }

    @Test
    public void aProductLinkOpensItsDetailPage() {
        helper.getDataHelper().syncAll("1");
        Intent link = new Intent(context, AnycallMain.class)
                .putExtra(context.getString(R.string.intentExtraTableName), "tbl_product")
                .putExtra(context.getString(R.string.intentExtraID), "2");
        // Marks the splash as shown, as start does, so the link is handled on this run.
        helper.getPreferences(context.getString(R.string.appInfoSpfFileName)).edit()
                .putInt(context.getString(R.string.spfSplashScreenShowed), 3).commit();
        AnycallMain main = Robolectric.buildActivity(AnycallMain.class, link).setup().get();
        idle();

        // Product 2 from the link extras opens its detail screen straight away.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailV2.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sesame crackers", detail.getStringArrayExtra(context.getString(R.string.intentExtraArticleInfo))[2]);
    }

    /** Starts AnycallMain after its first runs (no splash) and waits for the start sync to end. */
    private AnycallMain start() {
        helper.getPreferences(context.getString(R.string.appInfoSpfFileName)).edit()
                .putInt(context.getString(R.string.spfSplashScreenShowed), 3).commit();
        AnycallMain main = Robolectric.buildActivity(AnycallMain.class).setup().get();
        // home is checked before list, so list never sees a null fragment.
        waitFor(() -> main.getCachedView(R.id.MainRTWaitV).getVisibility() == View.GONE && home(main) != null && list(home(main)).getAdapter() != null);
        return main;
    }

    private void setting(int id, String title, String body) {
        // An 18-field settings row of empty strings with the id at 0, the title at 3 and the body
        // at 10.
        String[] row = new String[18];
        Arrays.fill(row, "");
        row[0] = "" + id;
        row[3] = title;
        row[10] = body;
        helper.getLocalDatabase().insertAppSetting(row);
    }

    /** The Home's two settings come from the server's start sync instead (none stored yet). */
    private void settingsOnTheServer() {
        // Deletes every stored setting, including the two from setUp.
        helper.getLocalDatabase().getWritableDb().delete("tbl_app_setting", null, null);
        // The settings go to the server as banner rows, the form in which the server sends them.
        server.addCopy("banners", "1", "id", 90, "title", "#setting: 10categories", "body", "<p>1,2,3</p>", "updated_at", "2024-07-01 00:00:00");
        server.addCopy("banners", "1", "id", 91, "title", "#setting: main_menu_product_sort_cat", "body", "<p>1,2</p>", "updated_at", "2024-07-01 00:00:00");
    }

    /** Pulls the page's list down to refresh it. */
    private static void pull(View page, int swipeId) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(page.findViewById(swipeId), "mListener")).onRefresh();
    }

    private void rename(String productId, String name) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("name", name);
        // Renames the product by its _id directly in tbl_product, without going through the app.
        helper.getLocalDatabase().getWritableDb().update("tbl_product", values, "_id = ?", new String[]{productId});
    }

    private static Fragment openTab(AnycallMain main, int tab) {
        main.getCachedView(tab).performClick();
        // Waits 200 ms of main-looper time, so work the tab posts with a delay also runs before
        // the frame is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main.getSupportFragmentManager().findFragmentById(R.id.MainReplaceFrame);
    }

    private static Fragment home(AnycallMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.MainReplaceFrame);
        // Gives null while the frame holds no AnycallFragment, so waitFor conditions can call it
        // before Home exists.
        return f instanceof AnycallFragment ? f : null;
    }

    /** The page shown in a two-tab page (Cart or Anycall). */
    private static Fragment inner(Fragment tabs) {
        // The frame inside the two-tab page holds whichever page is currently shown.
        return tabs.getChildFragmentManager().findFragmentById(R.id.CustomTabFragmentFlData);
    }

    private static RecyclerView list(Fragment home) {
        return home.requireView().findViewById(R.id.MainRcV);
    }

    /** The texts of the label with this id in each row the list shows (null for a row without it: the "Latest" header). */
    private static List<String> texts(RecyclerView list, int labelId) {
        // A 5000-pixel height lays out every row as a child, not just those a screen-sized list
        // would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(labelId);
            // A row without the label gives null, keeping the list's positions aligned with the
            // rows.
            texts.add(label == null ? null : label.getText().toString());
        }
        return texts;
    }

    private static void idle() {
        // Runs only what is already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
