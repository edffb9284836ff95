/*
 * Copies the window's bar insets into activity.insets as a left, top, right, bottom array, then
 * has the activity re-pad the scroll view. From API 30, the typed Insets API is used and the
 * keyboard inset is combined in, so the bottom value grows while the keyboard is open. The insets
 * are returned unconsumed, so child views still receive them.
 */
package app.installer;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

import com.valratix.installer.InstallerActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final InstallerActivity activity;
    public final ScrollView scrollView;

    public WindowInsetsListener(InstallerActivity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            activity.insets = new int[] {
                bars.left,
                bars.top,
                bars.right,
                bars.bottom
            };
        } else {
            activity.insets = new int[] {
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            };
        }
        activity.updatePadding(scrollView);
        return insets;
    }
}
