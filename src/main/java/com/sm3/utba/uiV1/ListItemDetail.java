/*
 * Shows a swipeable pager of detail fragments, one per row of a UTBAIntentInfo passed in the
 * launching intent. onCreate reads the start position, item type, hide flag, tags and company info
 * from the extras, sets the layout, then calls setupPager. The item type picks both the row source
 * and the fragment class: types 1 and 5 use primary rows with article fragments, type 16 uses
 * primary rows with ArticleDetailFragment4, and any other type uses secondary rows with
 * ContactDetailFragment. When hideItem is false and the type is 1 or 5, the first page shown and
 * each page selected later are marked read in tbl_article or tbl_product. Pressing back returns
 * RESULT_OK with the original intent.
 */
package com.sm3.utba.uiV1;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sm3.model.UTBAIntentInfo;
import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;

import java.util.HashMap;

public final class ListItemDetail extends FragmentActivity {
    /**
     * Holds the primary and secondary row arrays; each row is a String[] that is passed whole to a
     * page's fragment.
     */
    private UTBAIntentInfo utbaInfo;
    /**
     * Page shown first; stays 0 when the intent has no extras.
     */
    private int selectedPosition;
    private int itemType;
    private String[] companyInfo;
    private String[] tagsByItem;
    /**
     * When true, no rows are marked read, and the flag is forwarded to the article and info
     * fragments.
     */
    private boolean hideItem;

    /**
     * Reads column 0 of the row as the record id and column 15 as the read flag, and writes read =
     * 1 to the given table only when the flag is not already 1. A non-numeric value in either
     * column makes Integer.parseInt throw NumberFormatException.
     */
    private void markItemRead(int pos, String tableName){
        String[][] dataArray = utbaInfo.getPrimaryArrays();
        String[] articleInfo = dataArray[pos];

        String articleReadStr = articleInfo[15];
        int articleRead = Integer.parseInt(articleReadStr);
        if (articleRead != 1) {//if not read yet, mark item as read
            MDApplication.getDatabaseFor(this).getLocalDatabase().updateReadStatus(tableName, Integer.parseInt(articleInfo[0]), 1);
        }
    }

    private final void setupPager() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        ListItemDetail.DetailPagerAdapter adapter = new ListItemDetail.DetailPagerAdapter(supportFragmentManager);
        ViewPager articleDetailVP = (ViewPager) findCachedView(ResourceIds.ArticleDetailVP);
        articleDetailVP.setAdapter(adapter);
        articleDetailVP = (ViewPager) findCachedView(ResourceIds.ArticleDetailVP);
        // Set after the adapter is attached so the position refers to an existing page.
        articleDetailVP.setCurrentItem(selectedPosition);

        ((ViewPager) findCachedView(ResourceIds.ArticleDetailVP)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                if(!hideItem) {
                    if (itemType == 1) {
                        markItemRead(position, "tbl_article");
                        return;
                    } else if (itemType == 5) {
                        markItemRead(position, "tbl_product");
                    } else {
                        return;
                    }
                }

            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Marks the starting page, since onPageSelected only covers pages the user moves to
        // afterwards.
        if(!hideItem) {
            if (itemType == 1) {
                markItemRead(selectedPosition, "tbl_article");
                return;
            } else if (itemType == 5) {
                markItemRead(selectedPosition, "tbl_product");
            } else {
                return;
            }
        }

    }

    /**
     * FragmentStatePagerAdapter asks getItem for a fragment only when a page needs one, so each
     * create method builds fresh arguments from the row at that position.
     */
    private final class DetailPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Type 1 gets ArticleDetailFragment, and any other type routed here (type 5 from getItem)
         * gets ArticleDetailFragment5.
         */
        private final Fragment createArticleFragment(int pos) {
            Fragment articleFragment;

            if (itemType == 1) {
                articleFragment = new ArticleDetailFragment();
            } else {
                articleFragment = new ArticleDetailFragment5();
            }
            Bundle dataArguments = new Bundle();
            String[][] dataArray = utbaInfo.getPrimaryArrays();
            String[] articleInfo = dataArray[pos];
            dataArguments.putStringArray(getResources().getString(R.string.intentExtraArticleInfo), articleInfo);
            // The hide-product-order flag is read from the intent extras each time a page is
            // built, not kept in a field.
            dataArguments.putBoolean(getResources().getString(R.string.intentExtraIsHideProductOrder), getIntent().getExtras().getBoolean(getResources().getString(R.string.intentExtraIsHideProductOrder)));
            dataArguments.putBoolean(getResources().getString(R.string.intentExtraIsNeedHideItem), hideItem);
            // tagsByItem[pos] expects the tags array to line up index for index with the primary
            // rows.
            if (itemType == 5 && tagsByItem != null) {
                dataArguments.putString(getResources().getString(R.string.intentExtraTagsByItem), tagsByItem[pos]);
                dataArguments.putStringArray(getResources().getString(R.string.intentExtraCompanyInfo), companyInfo);
            }
            articleFragment.setArguments(dataArguments);
            articleFragment.setRetainInstance(true);
            return articleFragment;
        }


        /**
         * Builds the type 16 page with the same row and flag arguments as the article pages, but
         * without tags or company info.
         */
        private final ArticleDetailFragment4 createInfoFragment(int position) {
            ArticleDetailFragment4 detailFragment = new ArticleDetailFragment4();

            Bundle b_array = new Bundle();

            String[][] primaryData = utbaInfo.getPrimaryArrays();
            String[] data = primaryData[position];

            b_array.putStringArray(getResources().getString(R.string.intentExtraArticleInfo), data);
            b_array.putBoolean(getResources().getString(R.string.intentExtraIsHideProductOrder), getIntent().getExtras().getBoolean(getResources().getString(R.string.intentExtraIsHideProductOrder)));
            b_array.putBoolean(getResources().getString(R.string.intentExtraIsNeedHideItem), hideItem);
            detailFragment.setArguments(b_array);
            detailFragment.setRetainInstance(true);
            return detailFragment;
        }

        /**
         * Used for every type other than 1, 5 and 16; it reads from the secondary rows and passes
         * only the row.
         */
        private final ContactDetailFragment createSimpleFragment(int pos) {
            ContactDetailFragment detailFragment = new ContactDetailFragment();

            Bundle b = new Bundle();
            String[][] dataArray = utbaInfo.getSecondaryArrays();
            String[] articleInfo = dataArray[pos];

            b.putStringArray(getResources().getString(R.string.intentExtraArticleInfo), articleInfo);

            detailFragment.setArguments(b);
            return detailFragment;
        }

        /**
         * Must count the same array that getItem reads from. For example, type 16 with 10 primary
         * rows gives 10 pages, and type 3 with no secondary rows gives 0 pages.
         */
        public int getCount() {
            int itemCount;
            int type = itemType;
            if (type != 1 && type != 5 && type != 16) {
                if (utbaInfo.getSecondaryArrays() != null) {
                    itemCount = utbaInfo.getSecondaryArrays().length;
                } else {
                    itemCount = 0;
                }
            } else if (utbaInfo.getPrimaryArrays() != null) {
                itemCount = utbaInfo.getPrimaryArrays().length;
            } else {
                itemCount = 0;
            }
            return itemCount;
        }

        public Fragment getItem(int pos) {
            Fragment fragment;

            switch (itemType) {
                case 16: {
                    fragment = createInfoFragment(pos);
                    break;
                }
                case 1:
                case 5: {
                    fragment = createArticleFragment(pos);
                    break;
                }
                default: {
                    fragment = createSimpleFragment(pos);
                    break;
                }
            }
            return fragment;
        }

        public DetailPagerAdapter(FragmentManager fragMgr) {
            super(fragMgr);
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
        // A null entry counts as a miss, so an id that was not found is looked up again next time.
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(i, view);
        }
        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it is in place before the window and layout
        // are created.
        String buildVariant = getResources().getString(R.string.utbaAnycallBuildVariant);
        if("Anycall".equals(buildVariant))
            setTheme(R.style.AppTheme_NoActionBarDarkStatus);
        super.onCreate(savedInstanceState);
        // Read even when the extras are missing; getParcelableExtra then returns null.
        utbaInfo = getIntent().getParcelableExtra(getResources().getString(R.string.intentExtraUTBAInfo));
        Intent data = getIntent();
        // Without extras the fields keep their defaults: position 0, type 0 (secondary rows),
        // hideItem false, and null tags and company info.
        if(data.getExtras() != null) {
            Intent data2 = getIntent();
            Bundle bun = data2.getExtras();
            selectedPosition = bun.getInt(getResources().getString(R.string.intentExtraSelectedPosition));
            Intent data3 = getIntent();
            Bundle bun2 = data3.getExtras();
            itemType = bun2.getInt(getResources().getString(R.string.intentExtraItemType));

            Intent data4 = getIntent();
            Bundle bun4 = data4.getExtras();
            hideItem = bun4.getBoolean(getResources().getString(R.string.intentExtraIsNeedHideItem));

            Intent data5 = getIntent();
            Bundle bun5 = data5.getExtras();
            tagsByItem = bun5.getStringArray(getResources().getString(R.string.intentExtraTagsByItem));
            Intent data6 = getIntent();
            Bundle bun6 = data6.getExtras();
            companyInfo = bun6.getStringArray(getResources().getString(R.string.intentExtraCompanyInfo));
        }

        // The layout must be set before setupPager, which looks up the ViewPager in it.
        this.setContentView(R.layout.article_detail_main);
        this.setupPager();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean excConsume;
        // Back sends RESULT_OK with the launching intent, finishes, and consumes the event; other
        // keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            setResult(RESULT_OK, getIntent());
            finish();
            excConsume = true;
        }else{
            excConsume = super.onKeyDown(keyCode, event);
        }
        return excConsume;
    }
}
