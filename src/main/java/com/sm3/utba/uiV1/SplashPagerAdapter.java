/*
 * Supplies the pages of the splash ViewPager, one per article row. Each page inflates a vertical
 * image-and-label layout, hides both label views and shows only the image. The image loads through
 * an ImageLoadTask when column 2 of the row is non-empty; otherwise a default background drawable
 * is used. The page object returned is the inflated view itself, so isViewFromObject compares
 * identity and destroyItem removes that view.
 */
package com.sm3.utba.uiV1;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.helper.AppHelper;
import app.helper.ImageLoadTask;

import com.sm3.model.ImageRequest;
import com.sm3.utba.anycall.R;

public class SplashPagerAdapter extends PagerAdapter {
    /**
     * Columns 0, 2 and 3 of each row feed the image request; the number of rows is the page count.
     */
    private String[][] articles;
    private Activity activity;
    private AppHelper dataManager;

    public SplashPagerAdapter(Activity act, String[][] articleData, AppHelper dataHandler) {
        dataManager = dataHandler;
        activity = act;
        articles = articleData;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself as the key, so plain reference equality matches
        // a page to its view.
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        return articles.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the view is added to the container by hand below.
        View layout = inflater.inflate(R.layout.image_label_verticle, null);

        layout.findViewById(R.id.ImageLableLblImg).setVisibility(View.GONE);
        layout.findViewById(R.id.ImageLableLblText).setVisibility(View.GONE);
        ImageView imgV = layout.findViewById(R.id.ImageLableImgV);
        imgV.setVisibility(View.VISIBLE);
        if(!articles[position][2].isEmpty()) {
            // The local cache path is the helper's folder for tbl_article_attach plus the row's
            // column 0 and a trailing slash, giving each article its own subfolder.
            new ImageLoadTask(activity, dataManager).execute(new ImageRequest(activity, imgV, "tbl_article_attach", articles[position][2],
                    dataManager.getLocalImagePath("tbl_article_attach") + articles[position][0] + "/", articles[position][3], "android.widget.RelativeLayout", 8));
        }else{
            imgV.setImageResource(R.drawable.ic_main_bg);
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so removing it undoes the addView.
        container.removeView((View) object);
    }
}
