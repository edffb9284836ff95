/*
 * Draws an animated full-view backdrop. The constructor seeds a fixed particle set, onSizeChanged
 * builds the size-dependent base gradient, and onDraw paints the gradient, a drifting grid, a
 * sweeping band and the particles from the current uptime. onDraw then reschedules itself every 33
 * ms while the view is shown. All layers share one Paint, so each step sets its own style, color
 * or shader.
 */
package app.installer;

import static app.installer.GraphicsUtils.setFillShader;
import static app.installer.GraphicsUtils.withAlpha;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.valratix.installer.InstallerActivity;

import java.util.Random;

public final class ShimmerBackgroundView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[][] particles = new float[26][];
    public LinearGradient shimmerGradient;

    public ShimmerBackgroundView(InstallerActivity activity) {
        super(activity);
        // A fixed seed gives the same particles on every run. Each entry holds: x fraction,
        // starting y fraction, upward speed of 0.010–0.040 heights per second, size factor
        // 1.0–2.8, and phase 0..2π. The phase also picks the color when it is above 3.
        Random random = new Random(7);
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new float[] {
                random.nextFloat(), random.nextFloat(),
                0.010f + random.nextFloat() * 0.030f,
                1.0f + random.nextFloat() * 1.8f,
                (float) (random.nextFloat() * Math.PI * 2)
            };
        }
    }

    /**
     * The gradient coordinates are in pixels, so it is rebuilt for each new size. onDraw relies on
     * it having been set here.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Background gradient
        shimmerGradient = new LinearGradient(
                0, 0, w * 0.6f, h,
                new int[] { 0xFF0E142C, 0xFF1A1A3C, 0xFF261E48 },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        float seconds = SystemClock.uptimeMillis() / 1000f;

        setFillShader(paint, shimmerGradient);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // A faint, slowly drifting grid
        float grid = 28f * density;
        paint.setStrokeWidth(1f);
        paint.setColor(withAlpha(0xFF2DE2E6, 13));
        // The offset runs from -grid to 0, so lines slide at 6 dp/s and wrap every spacing. With
        // density 2 and 5 s, grid is 56 px, 60 % 56 = 4 and gx = -52. The same offset on both axes
        // moves the grid diagonally.
        float gx = -grid + ((seconds * 6f * density) % grid);
        for (float x = gx; x < w; x += grid) {
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (float y = gx; y < h; y += grid) {
            canvas.drawLine(0, y, w, y, paint);
        }

        // One travelling band (animation)
        float period = 7.0f;
        // Every 7 s, bandX sweeps from -0.6w to 1.6w, so the 0.5w-wide band starts fully off the
        // left and ends fully off the right. With w = 1000 at 3.5 s, the band starts at 500.
        float bandX = -w * 0.6f + (((seconds % period) / period) * (w * 2.2f));
        LinearGradient g = new LinearGradient(
                bandX, 0, bandX + (w * 0.50f), 0,
                new int[] {
                    withAlpha(0xFF2DE2E6, 0),
                    withAlpha(0xFF2DE2E6, 20),
                    withAlpha(0xFF2DE2E6, 0)
                },
                null, Shader.TileMode.CLAMP);
        setFillShader(paint, g);
        canvas.drawRect(bandX, 0, bandX + (w * 0.50f), h, paint);
        paint.setShader(null);

        // Drifting particles
        for (float[] star : particles) {
            float y = (star[1] - star[2] * seconds) % 1f;
            // Java's % keeps the sign, so this wraps negative values back into 0..1. For example,
            // 0.2 - 0.03 × 10 = -0.1 becomes 0.9, and the particle reappears at the bottom.
            y = (y + 1f) % 1f;
            float x = star[0] * w + (float) Math.sin(seconds * 0.6 + star[4]) * 6f * density;
            double shimmer = 0.5 + 0.5 * Math.sin(seconds * 1.7 + star[4]);
            paint.setColor(withAlpha(star[4] > 3 ? 0xFF7B61FF : 0xFF2DE2E6, 40 + 90 * shimmer));
            canvas.drawCircle(x, y * h, star[3] * density * 0.6f, paint);
        }

        if (isShown()) {
            // About 30 frames per second. The loop stops once the view is no longer shown.
            postInvalidateDelayed(33);
        }
    }
}
