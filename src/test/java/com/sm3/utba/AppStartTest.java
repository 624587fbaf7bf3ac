/*
 * Starts the app from its launcher intent and then opens every activity declared in the manifest.
 * It checks that each activity builds and sets a layout. The SyncedApp rule supplies the context
 * and helper. The launcher test runs on a fresh install, where a trial dialog stops any screen
 * from opening. The screen test first syncs from the server so that the extras each screen is
 * given can be built from real company, category, article and product rows. Failures are collected
 * rather than thrown, so one run reports every screen that fails.
 */
package com.sm3.utba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.model.UTBAIntentInfo;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app starts from its launcher, and every screen of the manifest opens with its layout. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final SyncedApp synced = new SyncedApp(false);
    private Context context;
    private AppHelper helper;

    @Before
    public void setUp() throws Exception {
        context = synced.context;
        helper = synced.helper;
    }

    @Test
    public void theLauncherOnAFreshInstallShowsTheTrialDialog() throws Exception {
        // The launcher activity is resolved from the manifest, not named directly. The assertion
        // below then checks which class it is.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Idling the main looper runs posted work, so the dialog is already shown when it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UTBAMainActivity.class, cls);
        assertEquals(context.getString(R.string.trialLoginAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No next activity means the dialog holds the app on the launcher.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyScreenOfTheManifestOpensWithItsLayout() throws Exception {
        // The sync fills the tables the extras below are read from.
        helper.getDataHelper().syncAll("1");
        DataRepository db = helper.getLocalDatabase();
        String[] company = db.getCompanyInfoById(1);
        String[][] categories = db.getCategoryRows("1", "", false, "");
        UTBAIntentInfo articles = new UTBAIntentInfo();
        // The articles are wrapped in a UTBAIntentInfo, because the detail screen takes its items
        // that way.
        articles.setPrimaryArrays(db.getCompanyArticles("1", "Anycall", 0).toArray(new String[0][]));

        // The extras each screen's callers pass.
        Map<String, Bundle> extras = new HashMap<>();
        extras.put("com.sm3.utba.setting.UpdateActivity", extras(R.string.intentExtraUTBAInfo, new String[]{"2", "https://example.com/app", "0"}));
        extras.put("com.sm3.utba.map.ShowCustomItemLocation", extras(R.string.intentExtraIsUseSingleIcon, true,
                R.string.intentExtraCurLat, 16.8409, R.string.intentExtraCurLng, 96.1735,
                R.string.intentExtraDefaultMapIcon, R.mipmap.ic_default_logo, R.string.intentExtraItemCount, 1));
        // The item is put under the item prefix plus index 0, matching the item count of 1 set
        // just above.
        extras.get("com.sm3.utba.map.ShowCustomItemLocation").putStringArray(context.getString(R.string.intentExtraItemPrefix) + "0",
                new String[]{"1", "New tea harvest", "16.8409", "96.1735", helper.getLocalImagePath("tbl_article") + "logo.png"});
        extras.put("com.sm3.utba.uiV1.Home", extras(R.string.intentExtraItemType, 6));
        extras.put("com.sm3.utba.uiV1.ProductOrder", extras(R.string.intentExtraIsUseSingleIcon, false));
        extras.put("com.sm3.utba.uiV1.ListItemDetail", extras(R.string.intentExtraUTBAInfo, articles,
                R.string.intentExtraSelectedPosition, 0, R.string.intentExtraItemType, 1, R.string.intentExtraIsNeedHideItem, false));
        extras.put("com.sm3.utba.uiV1.ArticleListByTags", extras(R.string.intentExtraArticlePhotoPrefix, "Tea",
                R.string.intentExtraTagsByItem, "Tea", R.string.intentExtraCompanyInfo, company));
        extras.put("com.sm3.utba.uiV2.CompanyAbout", extras(R.string.intentExtraCompanyInfo, company));
        extras.put("com.sm3.utba.uiV2.ProductDetailV2", extras(R.string.intentExtraArticleInfo, db.getProductsByIds("1", 0).get(0),
                R.string.intentExtraSelectedPosition, 0));
        extras.put("com.sm3.utba.uiV2.ProductOrderList", extras(R.string.intentExtraID, "1", R.string.intentExtraTagsByItem, ""));
        extras.put("com.sm3.utba.uiV2.ProductTagFilterList", extras(R.string.intentExtraSelectedPosition, 1,
                R.string.intentExtraItemPrefix, categories[1]));
        extras.put("com.sm3.utba.view.eco.EcoCategoryProductList", extras(R.string.intentExtraCompanyInfo, company,
                R.string.intentExtraID, categories[0][2]));

        ActivityInfo[] screens = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest declares 24 activities; the launcher is skipped in the loop because the
        // other test covers it.
        assertEquals(24, screens.length);
        List<String> failed = new ArrayList<>();
        for (ActivityInfo screen : screens) {
            if (screen.name.equals(UTBAMainActivity.class.getName())) continue;
            Class<? extends Activity> cls = Class.forName(screen.name).asSubclass(Activity.class);
            // Screens with no entry in the map get an empty Bundle.
            Intent intent = new Intent(context, cls).putExtras(extras.getOrDefault(screen.name, new Bundle()));
            try {
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // A content view with no children means the screen built without setting a layout.
                if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0) failed.add(screen.name + ": no layout");
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(screen.name + ": " + e);
            }
        }
        // Comparing with "[]" makes a failure print every failing screen and its error in the
        // message.
        assertEquals("[]", failed.toString());
    }

    /** A bundle of (string resource of the key, value) pairs. */
    private Bundle extras(Object... pairs) {
        // The Intent is used only to type each value through the matching putExtra overload; its
        // extras Bundle is the result.
        Intent intent = new Intent();
        // The pairs go in key-then-value order, so an odd count throws when the last value is
        // read.
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys are string resource ids, which are resolved here to the extra names the screens
            // read.
            String key = context.getString((Integer) pairs[i]);
            Object value = pairs[i + 1];
            // Any value that is not one of the listed types is cast to UTBAIntentInfo, so another
            // type throws ClassCastException.
            if (value instanceof String[]) intent.putExtra(key, (String[]) value);
            else if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Double) intent.putExtra(key, (Double) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else intent.putExtra(key, (UTBAIntentInfo) value);
        }
        return intent.getExtras();
    }
}
