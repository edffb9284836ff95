/*
 * Applies an outcome posted by a worker; the type of value depends on kind. Kind 0 carries a
 * RuntimeException, 1 a Thread or null, 2 a String, and any other kind an Exception. Kind 1
 * finishes a stop: it waits for the worker, erases the partial file and resume keys, then posts
 * InstallTask kind 5.
 */
package app.installer;

import android.content.Context;

import com.valratix.installer.InstallerActivity;

public final class StatusNotifier implements Runnable {
    public final int kind;
    public final InstallerActivity activity;
    public final Object value;

    public StatusNotifier(InstallerActivity activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.showError(
                        "Something went wrong: " + ((RuntimeException) value).getMessage());
                break;
            case 1:
                Thread worker = (Thread) value;
                if (worker != null) {
                    try {
                        // This runs on its own thread, so waiting holds up no screen; the file and
                        // keys are erased only once the worker can no longer write to them.
                        worker.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                activity.partFile().delete();
                activity.getSharedPreferences("resume", Context.MODE_PRIVATE)
                        .edit().clear().commit();
                activity.mainHandler.post(new InstallTask(activity, 5));
                break;
            case 2:
                // The message is changed only while the progress screen, step 3, is showing.
                if (activity.currentStep == 3) {
                    activity.messageView.setText((String) value);
                }
                break;
            default:
                activity.showError(
                        "Premium could not be installed: " + ((Exception) value).getMessage());
                break;
        }
    }
}
