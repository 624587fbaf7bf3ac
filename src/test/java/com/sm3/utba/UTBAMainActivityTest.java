/*
 * Tests the launcher activity's licence gate. On a fresh install it shows a trial dialog. The
 * positive button asks for the camera, and once the camera is allowed a QR scan intent starts. A
 * denied camera, a cancelled scan or scanned text the activity rejects all leave the activity
 * finishing without opening a screen. An expired saved login gives a different dialog, whose
 * negative button closes the app. Launching also repairs the local schema, and one test checks
 * this by dropping and reshaping tables first.
 */
package com.sm3.utba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import app.crypto.AesCipher;

import app.helper.AppHelper;
import com.sm3.model.DataRepository;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.SyncedApp;
import scan.qr.core.QrScanner;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launcher's licence gate: nothing opens until a valid licence QR is scanned. */
@RunWith(RobolectricTestRunner.class)
public class UTBAMainActivityTest {
    private Context context;
    private AppHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from a fresh helper and database built for the test application.
        helper = SyncedApp.freshHelper(context);
    }

    /**
     * This reads the message of the most recent dialog shown; it fails if no dialog has been
     * shown.
     */
    private String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aFreshInstallAsksForTheLicenceQrAndOpensNoScreen() {
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();

        assertEquals(context.getString(R.string.trialLoginAlert), shownMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anExpiredTrialOffersToExtendInsteadOfOpening() {
        // This saves login info whose time is one minute in the past. The activity then shows the
        // expired-trial dialog.
        helper.saveLoginInfo(1, "0", String.valueOf(System.currentTimeMillis() - 60000));
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();

        assertEquals(context.getString(R.string.trialExpiredAlert), shownMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The negative button leaves the activity finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLauncherCreatesMissingTablesAndAddsTheColumnsOfLaterVersions() {
        SQLiteDatabase db = helper.getLocalDatabase().getWritableDb();
        db.execSQL("DROP TABLE tbl_feature");
        db.execSQL("DROP TABLE tbl_product");
        db.execSQL("DROP TABLE tbl_order");
        // The two tables are rebuilt with just two columns, so every later column has to be added
        // on launch.
        db.execSQL("CREATE TABLE tbl_product (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE tbl_order (_id INTEGER PRIMARY KEY, name TEXT)");

        // Building the launcher is enough to trigger the table check; no dialog button is pressed.
        Robolectric.buildActivity(UTBAMainActivity.class).setup();

        DataRepository repository = helper.getLocalDatabase();
        assertTrue(repository.isTableExists("tbl_feature"));
        assertTrue(repository.isColumnExists("tbl_product", "currency_id"));
        assertTrue(repository.isColumnExists("tbl_product", "promoParam"));
        assertTrue(repository.isColumnExists("tbl_order", "order_status_id"));
    }

    @Test
    public void theScanStartsOnceTheCameraIsAllowedAndACancelledScanClosesTheApp() {
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button asks for the camera permission, because this test has not granted
        // it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // This clears the started activities, so the next lookup sees only what the permission
        // result starts.
        shadowOf(activity).clearNextStartedActivities();

        // Request code 1 is the code this test passes for the camera request; a grant starts the
        // QR scan intent.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanner.ACTION, scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        // A cancelled scan finishes the activity without showing a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedCameraClosesTheApp() {
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        // A denied camera shows this toast and finishes the activity.
        assertEquals("Not allow camera!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Scans the text through the trial dialog with the camera allowed; the activity as it is afterwards. */
    private UTBAMainActivity scan(String text) {
        // With the camera already granted, the positive button starts the scan directly and asks
        // for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanner.ACTION, scan.getAction());

        // The scanned text goes back through the activity result under QrScanner.SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QrScanner.SCAN_RESULT, text));
        return activity;
    }

    @Test
    public void aScannedCodeThatIsNoLicenceIsRejectedAndActivatesNothing() {
        UTBAMainActivity activity = scan("AAAAAAAAAAAAAAAAAAAAAA==");

        assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Along with the toast and finishing, the test expects isFirstTimeLogin to be false after
        // the rejected scan.
        assertFalse(helper.isFirstTimeLogin());
    }

    @Test
    public void aLinkOrAPayloadWithoutACompanyNumberIsInvalidData() {
        // A plain link is rejected with the same toast as an unreadable code.
        scan("https://example.com/shop?id=1");
        assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast());
        // The toast record is reset, so the next assertion can only pass on the second scan's
        // toast.
        ShadowToast.reset();

        // The payload is encrypted with AesCipher. The key is the reversed string of the package
        // prefix followed by the company id. The test expects the same rejection as for the plain
        // link.
        String key = new StringBuilder("com.sm3.datalibrary" + context.getString(R.string.companyID)).reverse().toString();
        UTBAMainActivity activity = scan(new AesCipher(context).encrypt(key, "shop|0|0"));
        assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(helper.isFirstTimeLogin());
    }
}
