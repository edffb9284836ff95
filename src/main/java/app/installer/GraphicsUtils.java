/*
 * Static drawing helpers for the custom views: replacing the alpha of packed ARGB colors, setting
 * up a shader fill, drawing a fading circular glow and building a chamfered outline path. None of
 * them keep state; they configure or draw with the caller's Paint.
 */
package app.installer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Static drawing helpers shared by all the custom-drawn views.
 */
public abstract class GraphicsUtils {

    /**
     * Clamps alpha to 0..255 and truncates it, then overwrites the color's alpha byte. An alpha of
     * 300 gives 255, -5 gives 0 and 150.7 gives 150.
     */
    public static int withAlpha(int color, double alpha) {
        int a = (int) Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public static void setFillShader(Paint paint, Shader shader) {
        paint.setStyle(Paint.Style.FILL);
        // Opaque white resets the paint's alpha. A lower alpha left over from an earlier setColor
        // would otherwise dim the shader's own colors.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(shader);
    }

    public static void drawGlow(Canvas canvas, Paint paint, float cx, float cy, float radius, int color, double alpha) {
        if (radius < 1f) {
            return;
        }
        Shader shader = new RadialGradient(cx, cy, radius, withAlpha(color, alpha), withAlpha(color, 0), Shader.TileMode.CLAMP);
        setFillShader(paint, shader);
        canvas.drawCircle(cx, cy, radius, paint);
        // The shader is cleared so that later solid-color draws with the same paint show their
        // color instead of this gradient.
        paint.setShader(null);
    }

    public static Path chamferedPath(RectF rect, float radius) {
        // A rectangle with the top-left and bottom-right corners cut off
        Path rectPath = new Path();
        // The radius is the length cut along each edge. For a rect 0..100 by 0..40 with radius 10,
        // the points are (10,0), (100,0), (100,30), (90,40), (0,40), (0,10).
        rectPath.moveTo(rect.left + radius, rect.top);
        rectPath.lineTo(rect.right, rect.top);
        rectPath.lineTo(rect.right, rect.bottom - radius);
        rectPath.lineTo(rect.right - radius, rect.bottom);
        rectPath.lineTo(rect.left, rect.bottom);
        rectPath.lineTo(rect.left, rect.top + radius);
        rectPath.close();

        return rectPath;
    }
}
