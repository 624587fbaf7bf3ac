package com.sm3.utba.view.eco;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;

import java.util.HashMap;

/**
 * Screen that shows the product list of a category in a fragment.
 */
public final class EcoCategoryProductList extends AppCompatActivity {

    /**
     * Builds the product list fragment for the category passed in the intent.
     *
     * @return ProductListFragment
     */
    private final ProductListFragment createCategoryFragment() {
        // The list type is set to -1 and the category comes from the intent. The company-info
        // array is read into a local bundle only.
        ProductListFragment categoryPeoductList = new ProductListFragment();
        // The bundle is filled but not attached to the fragment.
        Bundle data = new Bundle();
        data.putStringArray(getResources().getString(R.string.intentExtraCompanyInfo),
                getIntent().getExtras().getStringArray(getResources().getString(R.string.intentExtraCompanyInfo)));
        categoryPeoductList.setListType(-1);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Bundle.getString returns null when the ID extra is absent, so the fragment then gets a
        // null category id.
        categoryPeoductList.setCategoryIds(extras.getString(getResources().getString(R.string.intentExtraID)));
        return categoryPeoductList;
    }

    /**
     * Hides the search and data views and shows the category fragment in the blank frame.
     */
    private final void showCategoryFragment() {
        View view = this.findCachedView(ResourceIds.HomeV3SearchV);
        // 8 is View.GONE, so the search and data views take no space and the blank frame can fill
        // the screen. 0 below is View.VISIBLE.
        view.setVisibility(8);
        View view2 = this.findCachedView(ResourceIds.HomeV3DataV);
        view2.setVisibility(8);
        FrameLayout frameLayout = (FrameLayout) this.findCachedView(ResourceIds.HomeV3BlankFL);
        frameLayout.setVisibility(0);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.HomeV3BlankFL, this.createCategoryFragment());
        transaction.commit();
    }

    /**
     * Lazily memoizes findViewById by id. A null lookup is stored, but null reads as a miss, so it
     * is looked up again on every call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_v3);
        // This must follow setContentView, because it looks up views in the home_v3 layout.
        this.showCategoryFragment();
    }

    /** The product list starts the detail screen through this activity, so its result goes on to the list. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.HomeV3BlankFL).onActivityResult(requestCode, resultCode, data);
    }

    private HashMap<Integer, View> viewCache;
}
