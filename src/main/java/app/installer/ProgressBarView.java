/*
 * Draws a vertically centered pill-shaped progress bar from the progress, state and indeterminate
 * fields, which onDraw reads on every frame. It paints the track, then a gradient fill clipped to
 * the progress width, then a pulsing shade or a moving sheen with stripes, then a glow at the
 * leading edge. It redraws every 33 ms while shown.
 */
package app.installer;

import static app.installer.GraphicsUtils.drawGlow;
import static app.installer.GraphicsUtils.setFillShader;
import static app.installer.GraphicsUtils.withAlpha;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.valratix.installer.InstallerActivity;

public final class ProgressBarView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public double progress;
    public int state;
    public boolean indeterminate;

    public ProgressBarView(InstallerActivity activity) {
        super(activity);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float seconds = SystemClock.uptimeMillis() / 1000f;
        float barHeight = 14f * density;
        float top = (getHeight() - barHeight) / 2f;
        // A 1 px horizontal margin keeps the one-density outline stroke from being cut at the view
        // edges.
        RectF bar = new RectF(1f, top, getWidth() - 1f, top + barHeight);
        float radius = barHeight / 2f;

        // Track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF141A3A);
        canvas.drawRoundRect(bar, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(withAlpha(0xFF2DE2E6, 60));
        canvas.drawRoundRect(bar, radius, radius, paint);

        // Fill
        paint.setStyle(Paint.Style.FILL);
        double fraction = Math.max(0.0, Math.min(1.0, progress));
        // Progress is clamped first: 1.3 draws as full and -0.2 as empty. On a 300 px bar, 0.4 fills
        // 120 px. Fills of 0.2 px or less are skipped.
        float fillWidth = (float) (fraction * bar.width());
        if (fillWidth > 0.2f) {
            int start = state == 2 ? 0xFF34D399 : 0xFF2DE2E6;
            int end = state == 1 ? 0xFFFF4FD8 : state == 2 ? 0xFF2DE2E6 : 0xFF7B61FF;
            canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(bar, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            // Intersecting the rounded shape with a rectangle ending at fillWidth keeps the fill's
            // rounded left end while cutting its right edge straight.
            canvas.clipRect(bar.left, bar.top, bar.left + fillWidth, bar.bottom);

            // Gradient base
            Shader gradient = new LinearGradient(bar.left, 0, bar.right, 0, start, end, Shader.TileMode.CLAMP);
            // The gradient spans the whole bar, not just the fill, so each color stays tied to a
            // position and is revealed as progress grows.
            setFillShader(paint, gradient);
            canvas.drawRect(bar, paint);
            paint.setShader(null);

            // Pulsing shade
            if (indeterminate) {
                // The overlay alpha oscillates between 55 and 90, with a period of about 2.86 s.
                double wave = 0.5 + 0.5 * Math.sin(seconds * 2.2);
                paint.setColor(withAlpha(0xFF0B1026, 55 + wave * 35));
                canvas.drawRect(bar, paint);
            } else {
                // A sweeping reflection
                float wave = seconds % 1.6f / 1.6f;
                float sheenWidth = barHeight * 6f;
                // Over 1.6 s the sheen travels from fully left of the bar to fully past the fill. With
                // bar.left 1, fillWidth 120 and sheenWidth 168, it runs from -167 to 289.
                float sheenX = bar.left - sheenWidth + wave * (fillWidth + sheenWidth * 2f);
                LinearGradient g = new LinearGradient(
                        sheenX, 0, sheenX + sheenWidth, 0,
                        new int[] {
                            0x00FFFFFF,
                            0x5FFFFFFF,
                            0x00FFFFFF
                        },
                        null, Shader.TileMode.CLAMP);
                setFillShader(paint, g);
                canvas.drawRect(sheenX, bar.top, sheenX + sheenWidth, bar.bottom, paint);
                paint.setShader(null);

                // Moving diagonal stripes
                paint.setColor(0x16FFFFFF);
                paint.setStrokeWidth(0.35f * barHeight);
                float stripe = barHeight * 1.4f;
                // The offset starts one bar height left of the edge, so stripes crossing the left end
                // are drawn. Each line rises one bar height over one bar height, so it sits at 45
                // degrees and moves at 22 dp/s.
                float offset = -barHeight + (((22f * seconds) * density) % stripe);
                for (float x = bar.left + offset; x < bar.left + fillWidth; x += stripe) {
                    canvas.drawLine(x, bar.bottom, x + barHeight, bar.top, paint);
                }
            }
            // Restoring removes the clip before the glow, so the glow can spread beyond the bar.
            canvas.restore();

            // Glow at the leading edge
            if (!indeterminate && progress < 1.0) {
                // The glow alpha swings between 80 and 220. It is shown only for determinate progress
                // below 1.
                drawGlow(canvas, paint, bar.left + fillWidth, bar.centerY(), barHeight * 1.6f, end, 150 + 70 * Math.sin(seconds * 6f));
            }
        }

        if (isShown()) {
            postInvalidateDelayed(33);
        }
    }
}
