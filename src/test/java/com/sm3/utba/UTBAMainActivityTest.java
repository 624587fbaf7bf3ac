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

import app.helper.AppHelper;
import com.sm3.utba.anycall.R;
import scan.qr.core.QrScanner;

import java.lang.reflect.Field;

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
        // MDApplication keeps the first helper it builds; each test has a new app and database.
        Field cached = MDApplication.class.getDeclaredField("database");
        cached.setAccessible(true);
        cached.set(null, null);
        helper = MDApplication.getDatabaseFor(context);
    }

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
        helper.saveLoginInfo(1, "0", String.valueOf(System.currentTimeMillis() - 60000));
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();

        assertEquals(context.getString(R.string.trialExpiredAlert), shownMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aScannedCodeThatIsNoLicenceIsRejectedAndActivatesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UTBAMainActivity activity = Robolectric.buildActivity(UTBAMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanner.ACTION, scan.getAction());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(QrScanner.SCAN_RESULT, "AAAAAAAAAAAAAAAAAAAAAA=="));

        assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(helper.isFirstTimeLogin());
    }
}
