/*
 * Robolectric tests for the setting package's screens: UpdateActivity in its skippable and forced
 * modes, ExpiredActivity, LoginActivity's offline checks, and SettingViewBuilder across four build
 * variants. Update screens are started through openUpdate, which packs a three-item string array
 * into the intentExtraUTBAInfo extra, with the last item picking the mode. Expected texts are
 * built from the same resources the screens read, passed through FontIconCodec.shiftCharsUp and,
 * for the expiry text, through Html.fromHtml, so each assertion compares the text as it is
 * displayed. setUp calls SyncedApp.freshHelper on the application context before any activity is
 * built.
 */
package com.sm3.utba.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.font.FontIconCodec;
import app.helper.AppHelper;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;
import com.sm3.utba.view.anycall.AnycallMain;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update prompt and the subscription-expired notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Goes in as the array's second item and must come back as the data of the download VIEW
     * intent.
     */
    private static final String LINK = "https://example.com/app";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncedApp.freshHelper(context);
    }

    /**
     * The third array item is the update mode: "0" lets the user skip the update and "1" forces
     * it, as the two tests below show.
     */
    private UpdateActivity openUpdate(String type) {
        Intent intent = new Intent(context, UpdateActivity.class)
                .putExtra(context.getString(R.string.intentExtraUTBAInfo), new String[]{"2", LINK, type});
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist when it is returned.
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    @Test
    public void anOptionalUpdateCanBeSkippedToTheMainScreen() {
        UpdateActivity activity = openUpdate("0");
        // Both buttons are looked up inside the SettingBtnView container rather than across the
        // whole activity.
        TextView exit = activity.findViewById(R.id.SettingBtnView).findViewById(R.id.LRBtnLblExit);
        // The label is compared after the same shiftCharsUp transform, not as the raw
        // btnCancelText resource.
        assertEquals(FontIconCodec.shiftCharsUp(context.getString(R.string.btnCancelText)), exit.getText().toString());

        exit.performClick();

        // Skipping goes on to AnycallMain and also finishes this screen, so going back does not
        // return to the prompt.
        assertEquals(AnycallMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForcedUpdateOffersOnlyTheDownloadOrLeaving() {
        UpdateActivity activity = openUpdate("1");
        View buttons = activity.findViewById(R.id.SettingBtnView);

        // Update opens the link with an ACTION_VIEW intent whose data string is exactly LINK.
        buttons.findViewById(R.id.LRBtnLblUpdate).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(LINK, download.getDataString());

        // getNextStartedActivity has already removed the download intent, so the null below refers
        // only to what Exit started: in forced mode Exit finishes the screen and opens no main
        // screen, unlike the skippable case.
        buttons.findViewById(R.id.LRBtnLblExit).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theExpiryNoticeShowsTheDefaultTextWithoutButtons() {
        // Built with no extras, so the screen has no text of its own and shows
        // default_expired_text.
        ExpiredActivity activity = Robolectric.buildActivity(ExpiredActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.SettingBtnView).getVisibility());
        // fromHtml renders the markup and toString drops the spans, so only the plain characters
        // are compared.
        String expected = Html.fromHtml(FontIconCodec.shiftCharsUp(context.getString(R.string.default_expired_text)),
                Html.FROM_HTML_OPTION_USE_CSS_COLORS).toString();
        assertEquals(expected, ((TextView) activity.findViewById(R.id.SettingLblText)).getText().toString());
    }

    @Test
    public void theOfflineLoginRefusesWhatTheConfigDoesNotHold() {
        // Built without extras; the two clicks below fail first on the empty password and then on
        // the user name.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.userName), password = activity.findViewById(R.id.password);
        assertEquals(context.getString(R.string.prompt_userName), user.getHint().toString());
        assertEquals(context.getString(R.string.prompt_password), password.getHint().toString());
        assertEquals(context.getString(R.string.action_sign_in), ((TextView) activity.findViewById(R.id.login_button)).getText().toString());

        // With only the user name filled in, the password field is the one flagged as required.
        user.setText("someone");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(context.getString(R.string.error_field_required), password.getError().toString());

        password.setText("secret");
        activity.findViewById(R.id.login_button).performClick();
        // Once both fields are filled, the failure moves to the user name and the password error
        // is cleared.
        assertEquals(context.getString(R.string.error_invalid_userName), user.getError().toString());
        assertNull(password.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login opens no screen and leaves the first-time-login flag false.
        assertFalse(MDApplication.getDatabaseFor(context).isFirstTimeLogin());
    }

    @Test
    public void eachVariantShowsTheUpdatePromptWithButtonsAndTheExpiryNoticeWithout() {
        // The activity only serves as the one handed to each builder; its own views are not
        // checked in this test.
        UpdateActivity activity = openUpdate("0");
        AppHelper helper = MDApplication.getDatabaseFor(context);
        String[] lines = context.getResources().getStringArray(R.array.UpdateAppLabels);
        // The prompt text is the first two UpdateAppLabels lines joined by a newline, then
        // transformed as a whole.
        String update = FontIconCodec.shiftCharsUp(lines[0] + "\n" + lines[1]);
        String expired = Html.fromHtml(FontIconCodec.shiftCharsUp(context.getString(R.string.default_expired_text)),
                Html.FROM_HTML_OPTION_USE_CSS_COLORS).toString();
        int[] variants = {R.string.utbaDBakeryBuildVariant, R.string.utbaYICTFBuildVariant, R.string.utbaSampleBuildVariant, R.string.utbaMHMobileBuildVariant};
        for (int variant : variants) {
            SettingViewBuilder builder = new SettingViewBuilder(activity, helper, context.getString(variant));
            // View mode 1 gives the update prompt and mode 2 the expiry notice, as the assertions
            // that follow show.
            View prompt = builder.buildView(1), notice = builder.buildView(2);

            assertEquals(update, ((TextView) prompt.findViewById(R.id.id_custom_text_view)).getText().toString());
            // id_custom_view is visible on the prompt, which carries the Upgrade button, and gone
            // on the notice.
            assertEquals(View.VISIBLE, prompt.findViewById(R.id.id_custom_view).getVisibility());
            assertEquals(FontIconCodec.shiftCharsUp(context.getString(R.string.btnUpgradeText)),
                    ((TextView) prompt.findViewById(R.id.LRBtnLblUpdate)).getText().toString());
            assertEquals(expired, ((TextView) notice.findViewById(R.id.id_custom_text_view)).getText().toString());
            assertEquals(View.GONE, notice.findViewById(R.id.id_custom_view).getVisibility());
        }
    }
}
