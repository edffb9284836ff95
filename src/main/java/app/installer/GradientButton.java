/*
 * A TextView styled as a button that paints its own chamfered background before the text. The
 * primary flag chooses between a gradient fill and a faint fill with an outline. Pressed and
 * enabled states are read in onDraw, and any state change forces a repaint so they show at once.
 */
package app.installer;

import static app.installer.GraphicsUtils.chamferedPath;
import static app.installer.GraphicsUtils.setFillShader;
import static app.installer.GraphicsUtils.withAlpha;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.valratix.installer.InstallerActivity;

public final class GradientButton extends TextView {
    public final boolean primary;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GradientButton(InstallerActivity activity, boolean primary) {
        super(activity);
        this.primary = primary;
        float density = activity.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setTextSize(14f);
        setTypeface(Typeface.DEFAULT_BOLD);
        setLetterSpacing(0.08f);
        setTextColor(primary ? 0xFFFFFFFF : 0xFF2DE2E6);
        setClickable(true);
        setFocusable(true);
        setMinHeight((int) (48f * density));
        setMinWidth((int) (104f * density));
        int padding = (int) (18f * density);
        setPadding(padding, (int) (10f * density), padding, (int) (10f * density));
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw reads isPressed and isEnabled, so any drawable state change must trigger a redraw
        // to show them.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // Insetting by one density leaves room for the 1.2-density outline, half of which extends
        // outside the path.
        RectF rect = new RectF(density, density, getWidth() - density, getHeight() - density);
        float radius = 10f * density;
        Path path = chamferedPath(rect, radius);
        paint.setStyle(Paint.Style.FILL);
        if (primary) {
            // When disabled, both gradient ends are the same color, so the fill is flat.
            Shader gradient = new LinearGradient(
                rect.left, 0, rect.right, 0,
                isEnabled() ? 0xFFE5383B : 0xFF8189B3,
                isEnabled() ? 0xFFFF4B4E : 0xFF8189B3,
                Shader.TileMode.CLAMP);
            setFillShader(paint, gradient);
            canvas.drawPath(path, paint);
            paint.setShader(null);
            // A subtle press shade
            if (isPressed()) {
                paint.setColor(0x33FFFFFF);
                canvas.drawPath(path, paint);
            }
        } else {
            // The fill alpha rises from 10 to 54 while pressed. The outline alpha drops from 150
            // to 50 when disabled.
            paint.setColor(withAlpha(0xFF2DE2E6, isPressed() ? 54 : 10));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * density);
            paint.setColor(withAlpha(0xFF2DE2E6, isEnabled() ? 150 : 50));
            canvas.drawPath(path, paint);
        }
        // The text is drawn last so it sits above the painted background.
        super.onDraw(canvas);
    }
}
