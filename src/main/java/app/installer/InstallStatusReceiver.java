/*
 * Receives the result broadcast of a PackageInstaller commit and updates the activity. Success
 * erases the downloaded file and saved resume state, shows the finished screen and opens the
 * installed app. A pending-confirmation status launches the system's confirmation screen. Any
 * other status shows an error.
 */
package app.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.valratix.installer.InstallerActivity;

public final class InstallStatusReceiver extends BroadcastReceiver {
    public final InstallerActivity activity;

    public InstallStatusReceiver(InstallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent data) {
        // A broadcast without a status is treated as a failure.
        int status = data.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            activity.partFile().delete();
            activity.getSharedPreferences(
                    "resume", Context.MODE_PRIVATE).edit().clear().commit();
            activity.resumeState = null;
            activity.setStep(5, "Premium is installed",
                    "It opens now. The first start takes a little while as it gets ready.");
            activity.messageView.setText("");
            activity.setButtons("Open Premium", "Open Accelerate Notebook Premium",
                    "Close", "Close the installer",
                    null, null);
            Intent opened = activity.getPackageManager()
                    .getLaunchIntentForPackage("com.valratix.android");
            // When the package has no launch intent, the finished screen stays and nothing is
            // opened.
            if (opened != null) activity.startActivity(opened);
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android needs the user to confirm the install.
            Intent confirm = (Build.VERSION.SDK_INT >= 33)
                    ? data.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
            // The typed getParcelableExtra exists only from API 33, hence the version split. A
            // missing confirmation intent is ignored.
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(confirm);
            }
            return;
        }
        String message = data.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Because + binds tighter than ?:, the system's status message is appended only in the
        // non-aborted branch.
        String headline = (status == PackageInstaller.STATUS_FAILURE_ABORTED)
                ? "Premium was not installed: the install was stopped. Tap Try again to install it."
                : "Premium was not installed."
                + (message != null ? " (" + message + ")" : "");
        activity.showError(headline);
    }
}
