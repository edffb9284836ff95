/*
 * Paints a filled chamfered shape with a translucent outline, inset inside the drawable's bounds
 * and built by GraphicsUtils.chamferedPath. One inset value sets both the margin and the scale
 * of the shape.
 */
package app.installer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RoundedRectDrawable extends Drawable {
    public final float inset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedRectDrawable(float inset) {
        this.inset = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        // The inset also scales the shape. With inset 3, the shape sits 3 px inside each edge, the
        // corner cut is 30 px and the stroke is 3.6 px. The fill is drawn first so the outline
        // lands on top of it.
        RectF rect = new RectF(getBounds());
        rect.inset(inset, inset);
        float radius = 10f * inset;
        Path path = GraphicsUtils.chamferedPath(rect, radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF141A3A);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * inset);
        paint.setColor(GraphicsUtils.withAlpha(0xFF2DE2E6, 120));
        canvas.drawPath(path, paint);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
