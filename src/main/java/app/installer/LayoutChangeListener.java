/*
 * Re-pads the scroll view through the activity only when the observed view's width changes.
 * Layouts that keep the same width, even if they move or change height, leave the padding as it
 * is.
 */
package app.installer;

import android.view.View;
import android.widget.ScrollView;

import com.valratix.installer.InstallerActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final InstallerActivity activity;
    public final ScrollView scrollView;

    public LayoutChangeListener(InstallerActivity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            activity.updatePadding(scrollView);
        }
    }
}
