/*
 * Shows the update screen that SettingViewBuilder builds in mode 1 and drives its two buttons from
 * version info passed in the intent. onCreate reads that info before calling setupButtons, which
 * makes the update button open a URI and the exit button close the screen. The Back key and the
 * exit button follow one rule. Update type 1 just finishes. Any other type first starts the home
 * activity of whichever build variant string equals "Anycall".
 */
package com.sm3.utba.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.font.FontIconCodec;
import app.helper.AppHelper;

import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV1.Home;
import com.sm3.utba.view.DemoHome;
import com.sm3.utba.view.anycall.AnycallMain;
import com.sm3.utba.view.dbakery.DBakeryMain;
import com.sm3.utba.view.eco.EcoMain;
import com.sm3.utba.view.mhMobile.MHMobileMain;
import com.sm3.utba.view.sample.SampleAppMainMenu;
import com.sm3.utba.view.yictf.YICTFMain;

public final class UpdateActivity extends AppCompatActivity {
    private AppHelper mdFileController;
    /**
     * Read from the intentExtraUTBAInfo extra: index 1 is the URI the update button opens, and
     * index 2 is the update type as text. It stays null when the intent has no extras.
     */
    private String[] versionInfo;

    private final void setupButtons() {
        // any update type other than 1 lets the user cancel and go on to the home screen
        final int updateType = Integer.parseInt(this.versionInfo[2]);
        // The buttons live in id_custom_view when "Anycall" matches the DBakery, YICTF, MHMobile
        // or Sample variant string, and in SettingBtnView otherwise.
        final View controlV = findViewById("Anycall".equals(getResources().getString(R.string.utbaDBakeryBuildVariant)) ? R.id.id_custom_view : "Anycall".equals(getResources().getString(R.string.utbaYICTFBuildVariant)) ? R.id.id_custom_view : "Anycall".equals(getResources().getString(R.string.utbaMHMobileBuildVariant)) ? R.id.id_custom_view : "Anycall".equals(getResources().getString(R.string.utbaSampleBuildVariant)) ? R.id.id_custom_view : R.id.SettingBtnView);
        if (updateType != 1) {
            View exitView = controlV.findViewById(R.id.LRBtnLblExit);
            ((TextView) exitView).setText(FontIconCodec.shiftCharsUp(getResources().getString(R.string.btnCancelText)));
        }
        ((TextView) controlV.findViewById(R.id.LRBtnLblUpdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // An ACTION_VIEW intent on versionInfo[1] lets the system pick an app that handles
                // that URI.
                UpdateActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(UpdateActivity.this.versionInfo[1])));
            }
        });
        ((TextView) controlV.findViewById(R.id.LRBtnLblExit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With update type 1 the exit button only closes this screen; any other type opens
                // the variant's home first.
                if (updateType != 1) {
                    UpdateActivity.this.startHomeActivity();
                }
                UpdateActivity.this.finish();
            }
        });
    }

    /**
     * Tests the variant strings in a fixed order and opens the first whose value is "Anycall".
     * When none matches, it opens Home with intentExtraItemType set to 6.
     */
    private final void startHomeActivity() {
        Intent intent;
        if ("Anycall".equals(getResources().getString(R.string.utbaSampleBuildVariant))) {
            intent = new Intent(this, SampleAppMainMenu.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaYICTFBuildVariant))) {
            intent = new Intent(this, YICTFMain.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaDBakeryBuildVariant))) {
            intent = new Intent(this, DBakeryMain.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaMHMobileBuildVariant))) {
            intent = new Intent(this, MHMobileMain.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaDemoBuildVariant))) {
            intent = new Intent(this, DemoHome.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaAnycallBuildVariant))) {
            intent = new Intent(this, AnycallMain.class);
        } else if ("Anycall".equals(getResources().getString(R.string.utbaEcoBuildVariant))) {
            intent = new Intent(this, EcoMain.class);
        } else {
            intent = new Intent(this, Home.class);
            intent.putExtra(getResources().getString(R.string.intentExtraItemType), 6);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mdFileController = MDApplication.Companion.getDatabaseFor(this);
        setContentView(new SettingViewBuilder(this, this.mdFileController, "Anycall").buildView(1));
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            String[] stringArray = extras.getStringArray(getResources().getString(R.string.intentExtraUTBAInfo));
            this.versionInfo = stringArray;
        }
        // setupButtons parses versionInfo, so it must run after the extras are read.
        setupButtons();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK; every other key keeps the default handling.
        if (i != 4) {
            return super.onKeyDown(i, keyEvent);
        }
        if (Integer.parseInt(this.versionInfo[2]) != 1) {
            startHomeActivity();
        }
        finish();
        // Returning true consumes Back, so it follows the same update-type rule as the exit button
        // instead of the default handling.
        return true;
    }
}
