/*
 * Shared setup for the installer tests: a local file and licence server on a free port, a known
 * download, and helpers that plant saved state, launch the activity and wait on it. Each test gets
 * a fresh server over a temp folder holding the served bytes, and the device reports 1 GiB of free
 * space. launch closes any earlier activity first and records every message-line text. close joins
 * the download thread so no background work leaks into the next test. waitFor pumps the main
 * looper so UI updates posted from worker threads are seen.
 */
package com.valratix.installer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.VendorServer;

/** Launches the installer against the vendor server stand-in, as a user's device would run it. */
@RunWith(RobolectricTestRunner.class)
public abstract class InstallerTestBase {
    // three segments: 2 MiB, 2 MiB and the rest
    static final byte[] SERVED = new byte[5 * 1024 * 1024 + 12345];
    static {
        // A fixed seed gives the same bytes on every run, so the lengths, digests and offsets the
        // tests rely on stay the same.
        new Random(1).nextBytes(SERVED);
    }

    static final String SIGNATURE_REFUSED = "This download is not Accelerate Notebook Premium as we"
            + " sign it, so it was not installed. Tap Try again; if this keeps happening, please contact us.";

    Path folder;
    VendorServer vendor;
    int port;
    Application app;
    ActivityController<InstallerActivity> controller;
    InstallerActivity activity;
    // every text the message line showed, in order
    final List<String> messages = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("served");
        Files.write(folder.resolve("premium.apk"), SERVED);
        // Port 0 lets the system choose a free port; the real one is read back and put in
        // installer.api, so the installer under test talks to this server.
        vendor = new VendorServer(0, folder);
        port = vendor.server.getAddress().getPort();
        System.setProperty("installer.api", "http://127.0.0.1:" + port);
        app = RuntimeEnvironment.getApplication();
        // the device has 1 GiB free
        ShadowStatFs.registerStats(app.getFilesDir(), 262144, 262144, 262144);
    }

    @After
    public void stopAll() throws Exception {
        close();
        vendor.stop();
    }

    /** Destroys the activity launched last, once its download thread has ended. */
    void close() throws InterruptedException {
        // Skips destroying an activity that is already gone. The join, for at most 10 s, stops a
        // thread from the last activity writing the part file or prefs while the next test sets
        // them up.
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        if (activity != null && activity.downloadThread != null) {
            activity.downloadThread.join(10000);
        }
    }

    String fileUrl(String name) {
        return "http://127.0.0.1:" + port + "/download/file/" + name;
    }

    /** What an earlier run leaves behind once the licence server gave it a file link. */
    SharedPreferences.Editor savedState(String name) {
        // Returns the editor uncommitted so callers can add fields before committing; got_at is
        // the current time in seconds.
        return prefs().edit()
                .putString("key", "ABCD-1234")
                .putString("url", fileUrl(name))
                .putLong("got_at", System.currentTimeMillis() / 1000L);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("resume", Context.MODE_PRIVATE);
    }

    File partFile() {
        return new File(app.getFilesDir(), "premium.apk.download");
    }

    void writePart(byte[] data, int length) throws Exception {
        // Writes the first length bytes of data; a length past the end of data pads with zero
        // bytes.
        Files.write(partFile().toPath(), java.util.Arrays.copyOf(data, length));
    }

    InstallerActivity launch() throws InterruptedException {
        close();
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        activity = controller.get();
        // The watcher sees every text set on the message line, including texts replaced before a
        // test looks.
        activity.messageView.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(android.text.Editable s) {
                messages.add(s.toString());
            }
        });
        return activity;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the main looper by 250 ms so posted UI updates and timed
            // progress run, then gives worker threads 10 ms of real time; the limit is 20 s of
            // wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; title " + text(activity.titleView) + ", subtitle "
                    + text(activity.subtitleView) + ", messages " + messages,
                    System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The error screen of the signing-certificate check, reached once length and digest match. */
    void waitForSignatureRefused() throws InterruptedException {
        waitFor(() -> text(activity.subtitleView).equals(SIGNATURE_REFUSED));
    }

    static String sha256(byte[] data) throws Exception {
        // Uses the installer's own hex formatting, so the result compares directly with the stored
        // sha256.
        return InstallerActivity.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
    }

    void waitForTitle(String title) throws InterruptedException {
        waitFor(() -> text(activity.titleView).equals(title));
    }
}
