/*
 * Activity whose whole content is the view SettingViewBuilder builds in mode 2 for "Anycall",
 * given the AppHelper that MDApplication returns for this activity.
 */
package com.sm3.utba.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.AppHelper;

import com.sm3.utba.MDApplication;

public final class ExpiredActivity extends AppCompatActivity {

    private AppHelper mdFileController;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mdFileController = MDApplication.Companion.getDatabaseFor(this);
        setContentView(new SettingViewBuilder(this, this.mdFileController, "Anycall").buildView(2));
    }

}
