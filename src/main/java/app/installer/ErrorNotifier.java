/*
 * Shows a download error once posted to the main handler. Kind 0 forgets the resume state and
 * returns to the install prompt. Any other kind shows an error and keeps the state, so the
 * download can resume.
 */
package app.installer;

import com.valratix.installer.InstallerActivity;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final InstallerActivity activity;
    public final DownloadException error;

    public ErrorNotifier(InstallerActivity activity, DownloadException error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.resumeState = null;
            activity.showInstallPrompt(error.getMessage());
        } else {
            activity.showError(error.getMessage());
        }
    }
}
