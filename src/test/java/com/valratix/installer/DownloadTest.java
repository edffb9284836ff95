/*
 * Runs the download from a saved licence state against the local file server. It follows the
 * download through dropped connections, a missing link, a resume offset past the end, a changed
 * build, low storage, pause, cancel and relaunch. Each test plants prefs and often a part file,
 * launches, taps a button, then waits for a title or for the signing-check error, which marks a
 * download that completed with matching length and digest. bytesReceived then shows how much came
 * over the network, telling a resume from a restart.
 */
package com.valratix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import stubs.VendorServer;

/** J4 to J8: the download from a saved state, its troubles, pause, cancel and relaunch. */
public class DownloadTest extends InstallerTestBase {
    /**
     * The back-off notice shown after the first failure; tests wait for it as proof that a
     * connection failed.
     */
    static final String RETRY = "The connection dropped. Trying again in 2 seconds…";

    @Test
    public void downloadsFromASavedState() throws Exception {
        savedState("premium.apk").commit();
        launch();
        assertEquals("Carry on installing Premium", text(activity.titleView));
        activity.primaryButton.performClick();
        assertEquals("Downloading Premium", text(activity.titleView));
        assertEquals(View.VISIBLE, activity.stepView.getVisibility());
        assertEquals("PAUSE", text(activity.secondaryButton));
        // Ending on the signing error means length and digest both matched, after which the part
        // is deleted.
        waitForSignatureRefused();
        // the part file hashed to the served file's digest before the signing check
        assertEquals(SERVED.length, prefs().getLong("total", 0));
        assertEquals(sha256(SERVED), prefs().getString("sha256", ""));
        assertEquals(SERVED.length, activity.bytesReceived.get());
        assertTrue(messages.contains("Making sure it is Premium, signed by us…"));
        assertFalse(partFile().exists());
    }

    @Test
    public void droppedConnectionBacksOffAndCompletes() throws Exception {
        // With the server stopped every request fails, so the download sits in back-off until a
        // new server is bound to the same port.
        vendor.stop();
        savedState("premium.apk").commit();
        launch();
        activity.primaryButton.performClick();
        waitFor(() -> messages.contains(RETRY));
        vendor = new VendorServer(port, folder);
        waitForSignatureRefused();
        assertEquals(SERVED.length, activity.bytesReceived.get());
    }

    @Test
    public void goneLinkAsksTheLicenceServerAgain() throws Exception {
        // gone.apk is not in the served folder, so the file server answers 404. The installer is
        // expected to post the saved key again, and the licence handler always refuses, which
        // clears the saved state.
        savedState("gone.apk").commit();
        launch();
        activity.primaryButton.performClick();
        waitForTitle("Install Premium");
        assertEquals("That license key cannot install Premium. Check it against your purchase email and try again.",
                text(activity.messageView));
        assertEquals(List.of("license_key=ABCD-1234&platform=android"), vendor.licenseForms);
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void rangePastTheEndDiscardsThePartFile() throws Exception {
        savedState("premium.apk").commit();
        // A part 10 bytes longer than the file puts the resume offset past its end; the server
        // answers 416 with no range, and the whole file is fetched again.
        writePart(SERVED, SERVED.length + 10);
        launch();
        activity.primaryButton.performClick();
        waitForSignatureRefused();
        assertEquals(SERVED.length, activity.bytesReceived.get());
    }

    @Test
    public void newerBuildStartsOver() throws Exception {
        // A zeroed 1 MiB part under an ETag that is not the served one stands for an older build.
        // The server derives its ETag from the content, so the download is expected to restart and
        // receive every byte.
        byte[] older = new byte[SERVED.length];
        savedState("premium.apk").putString("etag", "\"0123456789abcdef\"")
                .putLong("total", older.length).commit();
        writePart(older, 1024 * 1024);
        launch();
        activity.primaryButton.performClick();
        waitForSignatureRefused();
        assertTrue(messages.contains("A newer version of Premium came out, so the download started again."));
        assertEquals(sha256(SERVED), prefs().getString("sha256", ""));
        assertEquals(SERVED.length, activity.bytesReceived.get());
    }

    @Test
    public void tooLittleFreeSpaceEndsOnItsError() throws Exception {
        // 1000 free blocks of 4096 bytes are about 3.9 MiB, less than the 5 MiB file, so the
        // download ends before any byte arrives.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        savedState("premium.apk").commit();
        launch();
        activity.primaryButton.performClick();
        waitForTitle("Premium is not installed yet");
        assertTrue(text(activity.subtitleView),
                text(activity.subtitleView).startsWith("There is not enough free space on this phone. Premium needs about "));
        assertEquals(0, activity.bytesReceived.get());
    }

    @Test
    public void pauseKeepsThePartFileAndResumeCarriesOn() throws Exception {
        // 2 MiB, exactly one segment, is kept on disk. Pausing during back-off must leave the part
        // at that length, and resuming fetches only the other 3158073 bytes.
        int kept = 2 * 1024 * 1024;
        vendor.stop();
        savedState("premium.apk").putLong("total", SERVED.length).commit();
        writePart(SERVED, kept);
        launch();
        activity.primaryButton.performClick();
        waitFor(() -> messages.contains(RETRY));
        activity.secondaryButton.performClick();
        assertEquals("Pausing…", text(activity.messageView));
        waitForTitle("Paused");
        assertEquals("RESUME", text(activity.primaryButton));
        assertEquals("CANCEL", text(activity.tertiaryButton));
        assertEquals(kept, partFile().length());

        vendor = new VendorServer(port, folder);
        activity.primaryButton.performClick();
        waitForSignatureRefused();
        assertEquals(SERVED.length - kept, activity.bytesReceived.get());
    }

    @Test
    public void cancelAsksThenKeepsGoingOrStops() throws Exception {
        vendor.stop();
        savedState("premium.apk").putLong("total", SERVED.length).commit();
        writePart(SERVED, 1000);
        launch();
        // Cancel before any download asks first, and Keep going returns to the screen it came
        // from.
        activity.tertiaryButton.performClick();
        assertEquals("Stop installing?", text(activity.titleView));
        activity.primaryButton.performClick();
        assertEquals("Carry on installing Premium", text(activity.titleView));

        activity.primaryButton.performClick();
        waitFor(() -> messages.contains(RETRY));
        // During back-off the same question offers Keep going, which returns to Downloading, or
        // Stop installing, which deletes the part and saved state and returns to the key prompt.
        activity.tertiaryButton.performClick();
        assertEquals("KEEP GOING", text(activity.primaryButton));
        activity.primaryButton.performClick();
        assertEquals("Downloading Premium", text(activity.titleView));

        activity.tertiaryButton.performClick();
        assertEquals("STOP INSTALLING", text(activity.secondaryButton));
        activity.secondaryButton.performClick();
        waitForTitle("Install Premium");
        assertEquals("Stopped. Nothing was installed, and what was downloaded is deleted.",
                text(activity.messageView));
        assertFalse(partFile().exists());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void relaunchCarriesOnOrStartsOver() throws Exception {
        // 5255225 × 2 / 5 = 2102090 bytes, shown as 40.0 % and 2.0 MB of 5.0 MB; resuming receives
        // only the rest.
        int stopped = SERVED.length * 2 / 5;
        savedState("premium.apk").putLong("total", SERVED.length).commit();
        writePart(SERVED, stopped);
        launch();
        assertEquals("Carry on installing Premium", text(activity.titleView));
        assertEquals("The download stopped at 40.0 %: 2.0 MB of 5.0 MB. It carries on from there.",
                text(activity.subtitleView));
        assertEquals("START OVER", text(activity.secondaryButton));
        activity.primaryButton.performClick();
        waitForSignatureRefused();
        assertEquals(SERVED.length - stopped, activity.bytesReceived.get());

        close();
        // Second run: a zero-filled part of the same length under a wrong ETag. Start over
        // discards it, so the full 5255225 bytes come in.
        savedState("premium.apk").putLong("total", SERVED.length).putString("etag", "\"x\"").commit();
        Files.write(partFile().toPath(), new byte[stopped]);
        launch();
        activity.secondaryButton.performClick();
        waitForSignatureRefused();
        assertEquals(SERVED.length, activity.bytesReceived.get());
    }
}
