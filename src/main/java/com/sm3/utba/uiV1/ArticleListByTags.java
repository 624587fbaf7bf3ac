/*
 * Shows a list of articles filtered by one tag, using an ArticleListFragment placed in the main
 * content container. onCreate reads the title from the intent extras, sets the layout, then calls
 * showTagList, which puts the title on the toolbar and passes it to the fragment as the selected
 * tag. The fragment also gets a filter string, list type 17 and a company info array in its
 * arguments, all copied from the launching intent. The order matters: readIntentTitle must run
 * before showTagList, and setContentView must run before it so the toolbar can be found.
 */
package com.sm3.utba.uiV1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;

import java.util.HashMap;

public final class ArticleListByTags extends FragmentActivity {
    /**
     * Starts empty, so when the intent carries no extras the toolbar title and selected tag are
     * both empty strings.
     */
    private String title = "";


    private void showTagList() {
        Toolbar toolbar = (Toolbar) findCachedView(ResourceIds.MainFramContentToolBar);
        toolbar.setTitle(title);
        ArticleListFragment articleListFragment = new ArticleListFragment();
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The tag filter comes from the intent extras under the tags-by-item key and is handed to
        // the fragment unchanged.
        String str = b.getString(getResources().getString(R.string.intentExtraTagsByItem));
        articleListFragment.setFilter(str);
        articleListFragment.setSelectedTag(title);
        articleListFragment.setListType(17);
        Bundle arguments = new Bundle();
        String string = getResources().getString(R.string.intentExtraCompanyInfo);
        Intent intent2 = getIntent();
        Bundle b2 = intent2.getExtras();
        // The company info array is copied from the intent into a fresh arguments bundle under the
        // same key, so the fragment reads it with the key the activity received.
        arguments.putStringArray(string, b2.getStringArray(getResources().getString(R.string.intentExtraCompanyInfo)));
        articleListFragment.setArguments(arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // replace removes any fragment already in the container before adding this one, so the
        // container shows only one list.
        transaction.replace(R.id.MainFramContentContent, articleListFragment);
        transaction.commit();
    }


    /**
     * Fills title from the extras only when extras exist; otherwise title keeps its empty default.
     */
    private void readIntentTitle(){
        Intent data = getIntent();

        if (data.getExtras() != null) {
            Bundle b = data.getExtras();
            String name = b.getString(getResources().getString(R.string.intentExtraArticlePhotoPrefix));
            title = name;
        }

    }

    /**
     * Maps view ids to views found so far; created lazily on the first lookup.
     */
    private HashMap _$_findViewCache;

    // Looks up a view by id once and keeps it for later calls
    public View findCachedView(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(i);
        // A null entry counts as a miss, so an id not yet in the layout is looked up again on the
        // next call.
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(i, view);
        }
        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.readIntentTitle();
        this.setContentView(R.layout.main_frame_content);
        this.showTagList();
    }

}
