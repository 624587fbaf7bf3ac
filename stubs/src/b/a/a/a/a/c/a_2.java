package b.a.a.a.a.c;

import android.graphics.Canvas;
import android.graphics.Rect;

import b.a.a.a.a.b.d_2;

/** Stand-in for one of SpinKit's style sprites (scrambled name as ProgressViewHolder uses it): a still dot. */
public class a_2 extends d_2 {
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }
}
