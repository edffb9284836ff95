/*
 * Draws a three-step progress row, giving each step an equal third of the width with a circle, a
 * label and a connector line. The value of currentStep picks each step's look: earlier steps get a
 * check mark, the step equal to it pulses, and later ones are plain outlines. While the view is
 * shown it redraws itself about every 33 ms, so the pulse animates and new field values appear on
 * the next frame. One Paint serves every shape, so each branch resets style, width and color
 * before drawing.
 */
package app.installer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import com.valratix.installer.InstallerActivity;

public final class StepProgressView extends View {
    public static final String[] steps = {"Download", "Check", "Install"};
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Values 0 to 2 mark that step as current; 3 shows all three completed, and a negative value
     * leaves all of them pending.
     */
    public int currentStep;
    /**
     * When true, the pulse stays fixed at 0.3 instead of following the clock.
     */
    public boolean reducedMotion;

    public StepProgressView(InstallerActivity context) {
        super(context);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float t = SystemClock.uptimeMillis() / 1000.0f;
        float segmentWidth = getWidth() / 3f;
        float centerY = getHeight() / 2f;
        float radius = 7.0f * d;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13.0f, getResources().getDisplayMetrics()));
        for (int i = 0; i < 3; i++) {
            // With density 2 the radius is 14, so step 0 is centered at 14 + 4 = 18 px from its
            // segment's left edge.
            float cx = i * segmentWidth + radius + (2.0f * d);
            float textStart = cx + radius + (8.0f * d);
            float textEnd = textStart + paint.measureText(steps[i]);
            // Connector line from this step's label to the next step
            if (i < 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * d);
                // A connector counts as done once the step it leaves is below currentStep.
                paint.setColor(i < currentStep ? GraphicsUtils.withAlpha(0xFF2DE2E6, 170) : GraphicsUtils.withAlpha(0xFF8189B3, 90));
                float lineStart = textEnd + (10.0f * d);
                float lineEnd = (i + 1) * segmentWidth - (6.0f * d);
                // A label too wide for its segment leaves no room, so the connector is skipped
                // rather than drawn backwards.
                if (lineEnd > lineStart) {
                    canvas.drawLine(lineStart, centerY, lineEnd, centerY, paint);
                }
            }
            if (i < currentStep) {
                // Completed step: filled circle with a check mark
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF2DE2E6);
                canvas.drawCircle(cx, centerY, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.0f * d);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xFF0B1026);
                // Check points are fractions of the radius, so the mark scales with density.
                float midX = cx - (0.1f * radius);
                float midY = centerY + (0.38f * radius);
                canvas.drawLine(cx - (0.45f * radius), centerY, midX, midY, paint);
                canvas.drawLine(midX, midY, cx + (0.5f * radius), centerY - (0.35f * radius), paint);
            } else if (i == currentStep) {
                // Current step: pulsing glow, fixed when motion is reduced
                double pulse;
                if (reducedMotion) {
                    pulse = 0.3d;
                } else {
                    // The pulse runs from 0 to 1 with a period of about 1.57 s, taking the glow
                    // radius from 2.2 to 3.2 times the radius.
                    pulse = (Math.sin(4.0f * t) * 0.5d) + 0.5d;
                }
                paint.setStyle(Paint.Style.FILL);
                GraphicsUtils.drawGlow(canvas, paint, cx, centerY, radius * (2.2f + ((float) pulse)), 0xFF2DE2E6, 80 + pulse * 80);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f * d);
                paint.setColor(0xFF2DE2E6);
                canvas.drawCircle(cx, centerY, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, centerY, radius * 0.45f, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * d);
                paint.setColor(GraphicsUtils.withAlpha(0xFF8189B3, 160));
                canvas.drawCircle(cx, centerY, radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == currentStep ? 0xFFE9ECFA : i < currentStep ? 0xFF2DE2E6 : 0xFF8189B3);
            // The ascent is negative and the descent positive, so subtracting half their sum
            // centers the glyphs on centerY.
            canvas.drawText(steps[i], textStart, centerY - ((paint.ascent() + paint.descent()) / 2.0f), paint);
        }
        // Once hidden, the loop stops until something invalidates the view again.
        if (isShown()) {
            postInvalidateDelayed(33);
        }
    }
}
