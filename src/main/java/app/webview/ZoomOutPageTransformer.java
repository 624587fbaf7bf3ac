package app.webview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * An implementation of {@link ViewPager.PageTransformer}
 * that applies a zoom out transformation to the page views
 * the user is swiping between.
 */
public final class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Scale is 1 at position 0, 0.75 at ±0.5, 0.5 at ±1, rising again beyond.
        float zoom = 0.5f + Math.abs(Math.abs(position) - 1) / 2;
        page.setScaleX(zoom);
        page.setScaleY(zoom);
    }
}
