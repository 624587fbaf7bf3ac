/*
 * Drives the profile, contact list, chat and about pages against the ApiServer that SyncedApp
 * starts, after syncAll("1") has filled a fresh local database. Each fragment test goes through
 * host, which attaches the fragment to a bare activity with company row 1 as its argument and
 * drains the main looper, so the views exist before the test touches them. The rule runs
 * AsyncTasks on a background thread, so the OTP flow polls with waitFor for the server's recorded
 * code and the helper's state. The about page is started as its own activity instead of going
 * through host.
 */
package com.sm3.utba.uiV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sm3.utba.view.SyncedApp.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.AppHelper;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV1.ArticleDetailFragment2;
import com.sm3.utba.view.SyncedApp;
import stubs.server.ApiServer;

import java.time.Duration;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Profile with OTP phone verification, contacts, chat and company about, on stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndInfoPagesTest {
    /**
     * False keeps AsyncTasks on SyncedApp's single background thread, so an OTP request has not
     * finished when a click returns and each test must poll with waitFor.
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
        // Runs before each test, so getCompanyInfoById(1) in host finds a row and the contact list
        // has data to show.
        helper.getDataHelper().syncAll("1");
    }

    @Test
    public void aNewPhoneIsVerifiedByCodeAndShownAsVerified() {
        ProfileFragment profile = (ProfileFragment) host(new ProfileFragment());
        View page = profile.requireView();
        // Update is tapped once before the fields are filled and once after; the second test shows
        // it is the later tap that stores the customer.
        page.findViewById(R.id.ProfileLblUpdate).performClick();
        ((EditText) page.findViewById(R.id.ProfileTxtName)).setText("Su Su");
        ((EditText) page.findViewById(R.id.ProfilePhTxt)).setText("09250000009");
        page.findViewById(R.id.ProfileLblUpdate).performClick();

        page.findViewById(R.id.ProfileLblVerify).performClick();
        // Send in the OTP dialog asks the server for a code; waitFor then polls until the server
        // has recorded one for this number and the helper's request type is no longer 0.
        helper.getOtpDialog().findViewById(R.id.OTPLblSend).performClick();
        waitFor(() -> server.lastOtp("09250000009") != null && helper.getRequestOtpType() != 0);
        // The same OTPLblSend label now submits the code, which is copied from what the server
        // recorded for the number.
        Dialog codeDialog = helper.getOtpDialog();
        ((EditText) codeDialog.findViewById(R.id.OTPTxtCode)).setText(server.lastOtp("09250000009"));
        codeDialog.findViewById(R.id.OTPLblSend).performClick();
        // Verification has ended once the helper matches the number as the customer's phone; only
        // then is the Verified label read.
        waitFor(() -> helper.isSameCustomerPhone("09250000009"));

        assertEquals(View.VISIBLE, page.findViewById(R.id.ProfilePhLblVerified).getVisibility());
        assertEquals("Su Su", helper.getLocalDatabase().getCustomer()[1]);
    }

    @Test
    public void anUpdateRefusedForAnEmptyNameSavesOnTheNextTap() {
        ProfileFragment profile = (ProfileFragment) host(new ProfileFragment());
        View page = profile.requireView();
        page.findViewById(R.id.ProfileLblUpdate).performClick();
        ((EditText) page.findViewById(R.id.ProfilePhTxt)).setText("09250000009");
        page.findViewById(R.id.ProfileLblUpdate).performClick();
        // With the phone set but the name empty, the save is refused and no customer row exists
        // yet.
        assertNull(helper.getLocalDatabase().getCustomer());

        ((EditText) page.findViewById(R.id.ProfileTxtName)).setText("Su Su");
        // No extra tap is needed to reopen the form, so the refused save left the fields editable.
        page.findViewById(R.id.ProfileLblUpdate).performClick();

        assertEquals("Su Su", helper.getLocalDatabase().getCustomer()[1]);
    }

    @Test
    public void threeCodeRequestsInADayLockTheNext() {
        ProfileFragment profile = (ProfileFragment) host(new ProfileFragment());
        BasicHttpResponse sent = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The handler is fed a 200 response directly, with no network call; 27 is passed unchanged
        // on each of the three calls.
        profile.handleOtpRequestResponse(sent, 27);
        profile.handleOtpRequestResponse(sent, 27);
        assertFalse(helper.isOtpLockedDaily());

        profile.handleOtpRequestResponse(sent, 27);

        // Two responses leave the daily lock off and the third turns it on.
        assertTrue(helper.isOtpLockedDaily());
    }

    @Test
    public void theContactListShowsEachContact() {
        Fragment contacts = host(new ContactListFragment());
        // idleFor also runs main-looper work posted with a delay of up to 200 ms, which a plain
        // idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        RecyclerView list = contacts.requireView().findViewById(R.id.ContentRecyclerViewRcV);
        // One row for each of the two contacts the sync stored.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theChatTabLoadsTheChatPage() {
        Fragment chat = host(new ChatFragment());

        WebView web = chat.requireView().findViewById(R.id.DetailListItemWebV1);
        assertEquals("https://dev.appserver.example/chat.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theAboutPageShowsTheConfiguredCompany() {
        // Built without host, so the test relies on CompanyAbout to find the company row by
        // itself.
        CompanyAbout about = Robolectric.buildActivity(CompanyAbout.class).setup().get();
        idle();

        Fragment details = about.getSupportFragmentManager().findFragmentById(R.id.TabPagerLlCustomTabHolder);
        assertTrue(details instanceof ArticleDetailFragment2);
        // Element 0 of the row handed to the detail fragment is "1", the same id host passes to
        // getCompanyInfoById.
        assertEquals("1", details.requireArguments().getStringArray(context.getString(R.string.intentExtraCompanyInfo))[0]);
    }

    /** Shows the fragment in a plain activity with the company row as its argument, as the tabs pass it. */
    private Fragment host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putStringArray(context.getString(R.string.intentExtraCompanyInfo), helper.getLocalDatabase().getCompanyInfoById(1));
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists once the following
        // idle has run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    private void idle() {
        // Runs only what is already due on the main looper; unlike idleFor it does not move the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
