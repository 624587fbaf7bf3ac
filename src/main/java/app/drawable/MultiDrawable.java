package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws up to four drawables in its bounds: one fills them, two sit side by side, three or four share a
 * 2x2 grid.
 */
public class MultiDrawable extends Drawable {
    private final List<Drawable> drawables;

    public MultiDrawable(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        int count = Math.min(4, drawables.size());
        Rect b = getBounds();
        int halfW = b.width() / 2, halfH = b.height() / 2;
        for (int i = 0; i < count; i++) {
            Drawable d = drawables.get(i);
            if (count == 1) d.setBounds(b);
            else if (count == 2) d.setBounds(b.left + i * halfW, b.top, b.left + (i + 1) * halfW, b.bottom);
            else d.setBounds(b.left + (i % 2) * halfW, b.top + (i / 2) * halfH, b.left + (i % 2 + 1) * halfW, b.top + (i / 2 + 1) * halfH);
            d.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable d : drawables) d.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable d : drawables) d.setColorFilter(colorFilter);
    }

    /** The size its bounds were set to, so that a wrap_content ImageView shows it at that size. */
    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
