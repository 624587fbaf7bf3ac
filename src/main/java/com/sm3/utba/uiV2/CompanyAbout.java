/*
 * Shows a company's details in an ArticleDetailFragment2. onCreate applies the theme, inflates the
 * tab pager layout, hides its ViewPager and stretches the custom tab holder. showCompanyInfo then
 * finds the company info array, taking the intent extra first and the database second, and places
 * the fragment in that holder.
 */
package com.sm3.utba.uiV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.helper.AppHelper;

import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV1.ArticleDetailFragment2;

import java.util.HashMap;
import java.util.Objects;

public final class CompanyAbout extends AppCompatActivity {
    private HashMap viewCache;

    /**
     * The array is passed on unchanged under the same extra key; if the database also yields null,
     * the fragment gets a null entry.
     */
    private final void showCompanyInfo() {
        String[] companyInfo;
        CompanyAbout companyAboutActivity = this;
        AppHelper mdFileController = MDApplication.getDatabaseFor(companyAboutActivity);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Intent intent2 = this.getIntent();
            Bundle bundle = intent2.getExtras();
            Objects.requireNonNull(bundle);
            companyInfo = bundle.getStringArray(this.getResources().getString(R.string.intentExtraCompanyInfo));
        } else {
            companyInfo = null;
        }
        // Without company info in the intent, the configured company is loaded from the database
        if (companyInfo == null) {
            // The companyID resource must hold a decimal integer; otherwise Integer.parseInt
            // throws NumberFormatException and onCreate fails.
            companyInfo = mdFileController.getLocalDatabase().getCompanyInfoById(Integer.parseInt(this.getResources().getString(R.string.companyID)));
        }
        Fragment fragment = (Fragment) new ArticleDetailFragment2();
        Bundle bundle2 = new Bundle();
        bundle2.putStringArray(getResources().getString(R.string.intentExtraCompanyInfo), companyInfo);
        fragment.setArguments(bundle2);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so repeated calls leave a single fragment in the holder.
        beginTransaction.replace(R.id.TabPagerLlCustomTabHolder, fragment);
        beginTransaction.commit();
    }

    /**
     * Looks up views in the activity's content view and remembers them by id. Unlike the
     * fragments' caches it is not cleared here, since the content view is set once in onCreate.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so it applies to the inflated
        // views.
        if ("Anycall".equals(getResources().getString(R.string.utbaAnycallBuildVariant))) {
            setTheme(R.style.AppTheme_NoActionBarDarkStatus);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_pager);
        ViewPager tabPagerVP = (ViewPager) findCachedView(ResourceIds.TabPagerVP);
        // GONE (8) takes the pager out of the layout, and height -1 (MATCH_PARENT) lets the tab
        // holder fill the space it leaves.
        tabPagerVP.setVisibility(8);
        LinearLayout tabPagerLlCustomTabHolder = (LinearLayout) findCachedView(ResourceIds.TabPagerLlCustomTabHolder);
        ViewGroup.LayoutParams layoutParams = tabPagerLlCustomTabHolder.getLayoutParams();
        layoutParams.height = -1;
        showCompanyInfo();
    }
}
