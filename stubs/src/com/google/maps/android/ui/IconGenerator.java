package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for android-maps-utils' IconGenerator: draws the content view into a bitmap of its own size (a fixed
 * size in its layout params, else what it measures). The
 * real one writes makeIcon's text into a TextView with its library id amu_text, which no app layout has, so
 * here the text is dropped as it would be there.
 */
public class IconGenerator {
    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon(CharSequence text) {
        return makeIcon();
    }

    public Bitmap makeIcon() {
        // A fixed size in the content view's layout params holds; wrap_content (or none) is measured unconstrained.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        contentView.measure(spec(params == null ? -1 : params.width), spec(params == null ? -1 : params.height));
        int width = Math.max(1, contentView.getMeasuredWidth()), height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        contentView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int spec(int size) {
        return size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
