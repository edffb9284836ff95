/*
 * Drives what happens once a download is marked complete: the checks, the hand-over to the package
 * installer and the final screens, each starting from a saved state and part file planted before
 * launch. downloaded and checkError set up a finished download. deliver fakes the install-result
 * broadcast the activity receives, and premiumHasLauncher gives the installed package a launcher
 * so success can open it. The checks run in order: length, digest, then signing certificate. A
 * short part fails the first, a flipped byte fails the second, and the intact random bytes fail
 * the third.
 */
package com.valratix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;

import app.installer.InstallTask;

/** J9 to J11: the checks of the download, the hand-over to PackageInstaller and the last screens. */
public class CheckInstallTest extends InstallerTestBase {

    /** A saved state whose download is marked complete, with the given part file. */
    void downloaded(byte[] part) throws Exception {
        // Marks the download done with the total and digest of the whole served file, so whatever
        // part is written next is judged against those values.
        savedState("premium.apk").putLong("total", SERVED.length).putBoolean("downloaded", true)
                .putString("sha256", sha256(SERVED)).commit();
        writePart(part, part.length);
    }

    /**
     * Relaunches on a completed download and taps the primary button, which is expected to start
     * the checks at once; the subtitle of the not-installed screen it ends on is the check's
     * error.
     */
    String checkError(byte[] part) throws Exception {
        // Closing first joins the previous run's download thread, so planting a new part file
        // cannot race with it.
        close();
        downloaded(part);
        launch();
        activity.primaryButton.performClick();
        assertEquals("Checking the download", text(activity.titleView));
        waitForTitle("Premium is not installed yet");
        return text(activity.subtitleView);
    }

    @Test
    public void checksLengthDigestAndSigningCertificate() throws Exception {
        // A 1000-byte part against a total of 5255225 fails the length check; the part is kept for
        // resuming and the downloaded flag is cleared.
        assertEquals("The download is not complete. Tap Try again to carry on with it.",
                checkError(Arrays.copyOf(SERVED, 1000)));
        assertEquals(1000, partFile().length());
        assertFalse(prefs().getBoolean("downloaded", true));

        // Same length with one bit flipped at offset 12345: the length passes, the digest fails,
        // and the part is deleted so Try again downloads afresh.
        byte[] damaged = SERVED.clone();
        damaged[12345] ^= 1;
        assertEquals("The download was damaged on the way. Tap Try again to download it again.",
                checkError(damaged));
        assertFalse(partFile().exists());

        // The intact bytes pass length and digest, but they are random bytes, not a signed
        // package, so the certificate check refuses them and the part is deleted too.
        assertEquals(SIGNATURE_REFUSED, checkError(SERVED));
        assertFalse(partFile().exists());
    }

    @Test
    public void withoutPermissionAsksForItAndStartsAgainOnReturn() throws Exception {
        // Without the right to install packages, the task pauses and sends the user to that
        // setting for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        downloaded(SERVED);
        launch();
        // Runs the install step directly on the test thread instead of waiting for the download
        // path to reach it.
        new InstallTask(activity, 1).run();
        assertEquals("Paused", text(activity.titleView));
        assertEquals("Allow \"Install Premium\" to install apps, then come back here.", text(activity.messageView));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.valratix.installer", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Coming back through onResume with the right granted is expected to restart from the
        // checks, on a new download thread.
        controller.pause().resume();
        assertEquals("Checking the download", text(activity.titleView));
        assertNotNull(activity.downloadThread);
    }

    /**
     * Fakes the result the package installer posts back; setPackage keeps the broadcast inside
     * this app, and idling the main looper runs the receiver before the caller asserts.
     */
    void deliver(int status, String message, Intent confirm) {
        Intent result = new Intent("com.valratix.installer.INSTALL_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) {
            result.putExtra(Intent.EXTRA_INTENT, confirm);
        }
        app.sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a launcher activity for the installed package so the success screen has something
     * to open.
     */
    void premiumHasLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.valratix.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.valratix.android";
        info.activityInfo.name = "com.valratix.android.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
    }

    @Test
    public void installCommitsASessionAndShowsItsOutcome() throws Exception {
        premiumHasLauncher();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        downloaded(SERVED);
        launch();
        // running, as startDownload() left it before the checks passed
        activity.paused = false;
        new InstallTask(activity, 1).run();
        assertEquals("Installing Premium", text(activity.titleView));
        assertFalse(activity.secondaryButton.isEnabled());
        // The session is created and committed on its own thread; joining it, for at most 10 s,
        // makes the session visible before it is read.
        activity.installThread.join(10000);
        PackageInstaller.SessionInfo session =
                app.getPackageManager().getPackageInstaller().getMySessions().get(0);
        assertEquals("com.valratix.android", session.getAppPackageName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action carries the system's confirm screen, which the activity is
        // expected to start as it is.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // A failure shows its status message in brackets; an abort gets its own wording and offers
        // Try again.
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE", null);
        assertEquals("Premium was not installed. (INSTALL_FAILED_UPDATE_INCOMPATIBLE)", text(activity.subtitleView));
        deliver(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals("Premium was not installed: the install was stopped. Tap Try again to install it.",
                text(activity.subtitleView));

        // Success clears the part file and all saved state, then opens the installed package's
        // launcher activity.
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("Premium is installed", text(activity.titleView));
        assertFalse(partFile().exists());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("com.valratix.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void lastScreensTryAgainOpenAndClose() throws Exception {
        // Try again from an incomplete 1000-byte part resumes at byte 1000, so 5255225 − 1000 =
        // 5254225 bytes are received before the signing check refuses.
        int kept = 1000;
        assertEquals("The download is not complete. Tap Try again to carry on with it.",
                checkError(Arrays.copyOf(SERVED, kept)));
        assertEquals("TRY AGAIN", text(activity.primaryButton));
        activity.primaryButton.performClick();
        waitForSignatureRefused();
        assertEquals(SERVED.length - kept, activity.bytesReceived.get());
        // On that error screen the secondary button closes the installer.
        activity.secondaryButton.performClick();
        assertTrue(activity.isFinishing());

        premiumHasLauncher();
        launch();
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        // Success has already opened the app once; taking that start off the queue lets the
        // button's own launch be checked next.
        shadowOf(activity).getNextStartedActivity();
        assertEquals("OPEN PREMIUM", text(activity.primaryButton));
        activity.primaryButton.performClick();
        assertEquals("com.valratix.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
