/*
 * Runs one step of the install flow, chosen by kind, on whatever thread executes it. The target is
 * the activity, except in the default branch, where it is a list of connections. Kind 0 downloads
 * and verifies, then posts kind 1. Kind 1 either opens the unknown-sources setting or starts a
 * thread running kind 3. Kind 3 streams the file into a PackageInstaller session and posts kind 6,
 * and the commit's outcome arrives later as a broadcast. Kinds 2, 4, 5 and 6 only change the
 * screen and are posted to the activity's main handler.
 */
package app.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import com.valratix.installer.InstallerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class InstallTask implements Runnable {
    /**
     * Any value other than 0 to 6 takes the default branch, and then target must be an ArrayList
     * of HttpURLConnection.
     */
    public final int kind;
    public final Object target;

    public InstallTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0: {
                // Downloads the file (unless that is already done), then verifies it.
                InstallerActivity installer = (InstallerActivity) target;
                try {
                    // This is skipped when the saved resume state marks the file complete, so a
                    // restart goes straight to verification.
                    if (!installer.resumeState.downloaded) {
                        // Before each phase the counters are reset and a refresh is posted, so the
                        // progress bar starts from zero under the new phase's title.
                        installer.phase = 0;
                        installer.bytesDone.set(0L);
                        installer.bytesTotal.set(0L);
                        installer.mainHandler.post(new InstallTask(installer, 2));
                        if (!installer.downloadLoop()) {
                            // A false result with abortRequested set means everything was stopped,
                            // so nothing is shown. Otherwise the download counts as paused, and
                            // kind 4 redraws the screen.
                            if (installer.abortRequested) {
                                return;
                            }
                            installer.paused = true;
                            installer.mainHandler.post(new InstallTask(installer, 4));
                            return;
                        }
                        // The flag is saved before verification starts, so a later run skips the
                        // download even if verification is interrupted.
                        ResumeState state = installer.resumeState;
                        state.downloaded = true;
                        state.save(installer);
                    }
                    installer.phase = 1;
                    installer.bytesDone.set(0L);
                    installer.bytesTotal.set(0L);
                    installer.mainHandler.post(new InstallTask(installer, 2));
                    // The same rule as for the download applies: an abort is silent and any other
                    // failure pauses. Success moves on to the permission check.
                    if (!installer.verifyDownload()) {
                        if (!installer.abortRequested) {
                            installer.paused = true;
                            installer.mainHandler.post(new InstallTask(installer, 4));
                        }
                    } else {
                        installer.mainHandler.post(new InstallTask(installer, 1));
                    }
                } catch (DownloadException e) {
                    if (!installer.abortRequested) {
                        // When the exception asks for a discard, the partial file and every saved
                        // resume key are erased, so the next attempt starts over. Otherwise both
                        // are kept so the download can be retried.
                        if (e.discardDownload) {
                            installer.partFile().delete();
                            installer.getSharedPreferences("resume", Context.MODE_PRIVATE).edit().clear().commit();
                            installer.mainHandler.post(new ErrorNotifier(installer, e, 0));
                        } else {
                            installer.mainHandler.post(new ErrorNotifier(installer, e, 1));
                        }
                    }
                } catch (RuntimeException e) {
                    if (!installer.abortRequested) {
                        // Unexpected runtime errors are shown with their message unless the run
                        // was aborted.
                        installer.mainHandler.post(new StatusNotifier(installer, e, 0));
                    }
                }
                break;
            }
            case 1: {
                // Asks for the install permission first, else starts the install thread.
                InstallerActivity installer = (InstallerActivity) target;
                // Without the install-sources permission, the flow is marked paused and waiting,
                // and this package's settings screen is opened. Nothing is started here.
                if (!installer.getPackageManager().canRequestPackageInstalls()) {
                    installer.awaitingInstallPermission = true;
                    installer.paused = true;
                    installer.showProgress();
                    installer.messageView.setText(
                            "Allow \"Install Premium\" to install apps, then come back here.");
                    installer.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + installer.getPackageName())));
                } else {
                    // Phase 2 is the install phase in the progress display. The new thread is kept
                    // in installThread.
                    installer.phase = 2;
                    installer.showProgress();
                    (installer.installThread = new Thread(new InstallTask(installer, 3), "premium-installer"))
                            .start();
                }
                break;
            }
            case 2: {
                InstallerActivity installer = (InstallerActivity) target;
                // Only the progress screen, step 3, is redrawn. Other steps are left as they are.
                if (installer.currentStep == 3) {
                    installer.showProgress();
                }
                break;
            }
            case 3: {
                // Copies the downloaded file into a PackageInstaller session and commits it.
                InstallerActivity installer = (InstallerActivity) target;
                File file = installer.partFile();
                try {
                    PackageInstaller packages = installer.getPackageManager().getPackageInstaller();
                    // Sessions left behind by earlier attempts are dropped.
                    for (PackageInstaller.SessionInfo session : packages.getMySessions()) {
                        try {
                            // Each abandon is tried on its own, so one failing session does not
                            // stop the cleanup of the rest.
                            packages.abandonSession(session.getSessionId());
                        } catch (RuntimeException ignored) {
                        }
                    }
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Declaring the package name and size lets the system reject a mismatched
                    // package and make sure there is enough space before the copy.
                    params.setAppPackageName("com.valratix.android");
                    params.setSize(file.length());
                    int sessionId = packages.createSession(params);
                    try (PackageInstaller.Session session = packages.openSession(sessionId)) {
                        // Here bytesTotal holds the total and bytesDone the copied bytes, so
                        // the shared display shows copy progress. For example, 30 MB copied of 120
                        // MB gives a fraction of 0.25.
                        installer.bytesTotal.set(file.length());
                        installer.bytesDone.set(0);
                        try (InputStream in = new FileInputStream(file);
                                OutputStream out =
                                        session.openWrite("premium", 0L, file.length())) {
                            byte[] buffer = new byte[65536];
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                                installer.bytesDone.addAndGet(len);
                                // Abort is checked after every block of up to 64 KiB. Returning
                                // here lets try-with-resources close the streams and the session,
                                // and no result is posted.
                                if (installer.abortRequested) {
                                    session.abandon();
                                    return;
                                }
                            }
                            // fsync makes the written bytes durable before the commit.
                            session.fsync(out);
                        }
                        Intent callback = new Intent("com.valratix.installer.INSTALL_RESULT")
                                .setPackage(installer.getPackageName());
                        // From API 31 a PendingIntent must state its mutability. It is made
                        // mutable so the system can add the status extras to the broadcast.
                        int resultFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= 31) {
                            resultFlags |= PendingIntent.FLAG_MUTABLE;
                        }
                        PendingIntent result =
                                PendingIntent.getBroadcast(installer, sessionId, callback, resultFlags);
                        session.commit(result.getIntentSender());
                    }
                    // Kind 6 only updates the message. The result comes back through the
                    // INSTALL_RESULT broadcast.
                    installer.mainHandler.post(new InstallTask(installer, 6));
                } catch (IOException | RuntimeException e) {
                    // Both I/O and runtime failures end in the generic install-failed message.
                    installer.mainHandler.post(
                            new StatusNotifier(installer, e, 3));
                }
                break;
            }
            case 4:
                // After a pause, the message is cleared and the progress screen is redrawn.
                InstallerActivity stopping = (InstallerActivity) target;
                stopping.messageView.setText("");
                stopping.showProgress();
                break;
            case 5:
                // This is the last step after a stop. The in-memory resume state is dropped to
                // match the erased storage, and the start prompt is shown again.
                InstallerActivity emptied = (InstallerActivity) target;
                emptied.resumeState = null;
                emptied.paused = false;
                emptied.showInstallPrompt(
                        "Stopped. Nothing was installed, and what was downloaded is deleted.");
                break;
            case 6:
                if (((InstallerActivity) target).currentStep == 3) {
                    ((InstallerActivity) target).messageView.setText(
                            "Confirm the install in Android's window.");
                }
                break;
            default: {
                // Closes all open download connections.
                for (HttpURLConnection connection : (ArrayList<HttpURLConnection>) target) {
                    connection.disconnect();
                }
                break;
            }
        }
    }
}
