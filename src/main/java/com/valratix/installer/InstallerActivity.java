/*
 * Downloads a signed APK in parallel byte-range segments, checks it, and drives the installer
 * screen from one Activity. The main thread builds the views and swaps them between key entry,
 * resume, progress and error screens. startDownload() launches a background thread, and
 * downloadLoop() fetches a short-lived file link when needed, probes the file with a one-byte
 * range request and then calls downloadFile(). downloadFile() spawns up to MAX_PARALLEL workers
 * that share a DownloadState: they pull segments with takeChunk(), fill them in downloadChunk()
 * and append them to the part file in offset order through writeChunks(). Progress counters, stop
 * flags and resume fields in SharedPreferences are shared between the UI and the download threads.
 */
package com.valratix.installer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.installer.ActionClickListener;
import app.installer.DownloadChunk;
import app.installer.DownloadException;
import app.installer.DownloadState;
import app.installer.DownloadWorker;
import app.installer.GradientButton;
import app.installer.HttpStatusException;
import app.installer.InstallStatusReceiver;
import app.installer.InstallTask;
import app.installer.LayoutChangeListener;
import app.installer.NewerBuildException;
import app.installer.ProgressBarView;
import app.installer.ProgressUpdater;
import app.installer.ResumeState;
import app.installer.RoundedRectDrawable;
import app.installer.ShimmerBackgroundView;
import app.installer.StatusNotifier;
import app.installer.StepProgressView;
import app.installer.WindowInsetsListener;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class InstallerActivity extends Activity {
    static final String PREMIUM_PACKAGE = "com.valratix.android";
    // SHA-256 fingerprint of the certificate the app has to be signed with
    static final String SIGNING_CERT_SHA256 =
            "364e1a823735ed65a2d9e92dc9b8c4567f08016e1f678ff19fb9b64f8620825b";

    public static final int STATE_NONE = 0;

    /**
     * Connect timeout in milliseconds for every connection; the read timeout of 30000 ms is set
     * inline where the connections are opened.
     */
    static final int CONNECT_TIMEOUT = 15000;

    // bytes fetched per segment request
    static final int SEGMENT_SIZE = 2097152;
    // the most segment requests in flight at once
    static final int MAX_PARALLEL = 8;

    // spare space required on top of what the download itself needs
    static final long SPARE_SPACE = 268435456L;

    public Thread downloadThread;
    /**
     * Bound to the main looper, so background threads use it to post every view update;
     * onDestroy() removes the repeating progressUpdater from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ProgressUpdater progressUpdater = new ProgressUpdater(this);
    static final String ACTION_INSTALL_RESULT =
            "com.valratix.installer.INSTALL_RESULT";

    public final InstallStatusReceiver installReceiver =
            new InstallStatusReceiver(this);

    // resume bookkeeping persists in the "resume" SharedPreferences file, see ResumeState.save()

    public volatile HttpURLConnection currentConnection;
    /**
     * Set by Pause and by onDestroy(); every download loop polls it together with
     * abortRequested, and sleeps are cut into 100 ms steps so a stop is noticed within about a
     * tenth of a second.
     */
    public volatile boolean stopRequested;
    public boolean awaitingInstallPermission;
    public Thread installThread;

    public ResumeState resumeState;
    public LinearLayout contentLayout;
    /**
     * Window insets in the order left, top, right, bottom, as updatePadding() reads them; all zero
     * until insets are first delivered.
     */
    public int[] insets = new int[]{0, 0, 0, 0};
    public TextView titleView;
    public TextView subtitleView;
    public EditText keyInput;
    public StepProgressView stepView;
    public TextView progressText;
    public ProgressBarView progressView;
    public TextView detailView;
    public TextView messageView;
    public TextView buyLinkView;
    public GradientButton primaryButton;
    public GradientButton secondaryButton;
    public GradientButton tertiaryButton;
    /**
     * Mirrors the last step passed to setStep(): 1 key entry, 2 resume, 3 and 4 downloading, 6
     * error.
     */
    public int currentStep = 1;
    public int stepBeforeCancel = 1;
    /**
     * Chooses the progress title in showProgress(): 0 downloading, 1 checking the download, any
     * other value installing, which also disables Pause and Cancel.
     */
    public volatile int phase;

    public volatile boolean abortRequested;

    public volatile boolean paused;

    /**
     * During a download bytesTotal holds the file total and bytesDone the bytes written so far;
     * during hashing bytesTotal holds the file length and bytesDone the bytes hashed. Either
     * way bytesTotal is the denominator for bytesDone.
     */
    public final AtomicLong bytesDone = new AtomicLong();
    public final AtomicLong bytesTotal = new AtomicLong();
    // bytes the segment workers have received in this run; bytesDone only
    // moves once a segment is written in order
    public final AtomicLong bytesReceived = new AtomicLong();
    public volatile String statusMessage = "";
    public final ArrayDeque<double[]> speedSamples = new ArrayDeque<>();
    // open segment connections, so cancelConnections() can drop them all
    public final ArrayList<HttpURLConnection> activeConnections = new ArrayList<>();
    // buffers reused across downloads
    public final ArrayDeque<byte[]> bufferPool = new ArrayDeque<>();

    /**
     * Builds the whole view tree in code, registers the install-result receiver, restores any
     * saved resume bookkeeping and shows the resume screen or the key prompt. It ends by starting
     * the repeating progress updater.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        // room for every download worker to keep its connection to the host
        System.setProperty("http.maxConnections",
                String.valueOf(MAX_PARALLEL + 2));
        super.onCreate(bundle);

        // A FrameLayout stacks the animated background under the scrolling content.
        FrameLayout root = new FrameLayout(this);
        root.addView(new ShimmerBackgroundView(this),
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scrollView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView label = makeLabel(11.0f, 0xFF2DE2E6, Typeface.MONOSPACE);
        label.setText("— ACCELERATE NOTEBOOK PREMIUM");
        label.setLetterSpacing(0.18f);

        titleView = makeLabel(25.0f, 0xFFE9ECFA, Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, dp(10), 0, dp(6));
        subtitleView = makeLabel(15.0f, 0xFFA9B0D3, Typeface.DEFAULT);

        keyInput = new EditText(this);
        keyInput.setHint("License key");
        keyInput.setHintTextColor(0xFF8189B3);
        keyInput.setTextColor(0xFFE9ECFA);
        keyInput.setTypeface(Typeface.MONOSPACE);
        keyInput.setTextSize(18.0f);
        keyInput.setSingleLine(true);
        keyInput.setBackground(new RoundedRectDrawable(
                getResources().getDisplayMetrics().density));
        keyInput.setPadding(dp(16), dp(14), dp(16), dp(14));
        // the key is sent to our server; typing it should teach the keyboard nothing
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        stepView = new StepProgressView(this);
        progressText = makeLabel(17.0f, 0xFFE9ECFA,
                Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        progressText.setGravity(Gravity.END);
        progressView = new ProgressBarView(this);
        detailView = makeLabel(13.0f, 0xFFA9B0D3, Typeface.DEFAULT);

        messageView = makeLabel(15.0f, 0xFFE9ECFA, Typeface.DEFAULT);
        messageView.setPadding(0, dp(10), 0, dp(10));

        primaryButton = new GradientButton(this, true);
        secondaryButton = new GradientButton(this, false);
        tertiaryButton = new GradientButton(this, false);
        primaryButton.setOnClickListener(new ActionClickListener(this, 0));
        secondaryButton.setOnClickListener(new ActionClickListener(this, 1));
        tertiaryButton.setOnClickListener(new ActionClickListener(this, 2));

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The row is end-aligned and filled in this order, so the primary button always lands at
        // the far end, with the secondary and tertiary buttons to its left.
        GradientButton[] buttons = new GradientButton[]{tertiaryButton, secondaryButton, primaryButton};
        for (int index = 0; index < buttons.length; ++index) {
            GradientButton gradientButton = buttons[index];
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginStart(dp(10));
            buttonRow.addView(gradientButton, params);
        }

        buyLinkView = makeLabel(15.0f, 0xFF2DE2E6, Typeface.DEFAULT);
        buyLinkView.setText("No license key yet? Buy Premium on our website.");
        buyLinkView.setPadding(0, dp(18), 0, dp(4));
        buyLinkView.setOnClickListener(new ActionClickListener(this, 3));

        contentLayout.addView(label);
        contentLayout.addView(titleView);
        contentLayout.addView(subtitleView);
        // The anonymous LayoutParams subclass only sets topMargin in its initializer; dp() can be
        // called there because the activity's resources are ready by this point.
        contentLayout.addView(keyInput, new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT) {{
            topMargin = dp(20);
        }});
        contentLayout.addView(stepView, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(34)) {{
            topMargin = dp(20);
        }});
        contentLayout.addView(progressText, new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT) {{
            topMargin = dp(14);
        }});
        contentLayout.addView(progressView,
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));
        contentLayout.addView(detailView);
        contentLayout.addView(messageView);

        // With fillViewport on the ScrollView, this weight-1 spacer takes the spare height, so the
        // button row sits at the bottom when the content is shorter than the screen.
        View spacer = new View(this);
        contentLayout.addView(spacer,
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
        contentLayout.addView(buttonRow, new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT) {{
            topMargin = dp(16);
        }});
        contentLayout.addView(buyLinkView);

        setContentView(root);
        // Runs before the first layout, when getWidth() is still 0, so updatePadding() falls back
        // to the display width.
        updatePadding(scrollView);

        // keep the content clear of the status and navigation bars
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, scrollView));
        scrollView.addOnLayoutChangeListener(new LayoutChangeListener(this, scrollView));

        IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending ACTION_INSTALL_RESULT to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(installReceiver, filter);
        }

        SharedPreferences prefs =
                getSharedPreferences("resume", Context.MODE_PRIVATE);
        String key = prefs.getString("key", "");
        // An empty stored key means no earlier run saved anything, so the key prompt is shown
        // instead of the resume screen.
        if (key == null || key.isEmpty()) {
            resumeState = null;
        } else {
            resumeState = new ResumeState();
            resumeState.key = key;
            resumeState.url = prefs.getString("url", null);
            resumeState.etag = prefs.getString("etag", null);
            resumeState.sha256 = prefs.getString("sha256", "");
            resumeState.gotAt = prefs.getLong("got_at", 0L);
            resumeState.total = prefs.getLong("total", 0L);
            resumeState.downloaded = prefs.getBoolean("downloaded", false);
            resumeState.checked = prefs.getBoolean("checked", false);
        }

        if (resumeState != null) {
            showResume();
        } else {
            showInstallPrompt("");
        }

        // Posted once here; onDestroy() removes it from mainHandler.
        mainHandler.post(progressUpdater);
    }

    /**
     * Safe to call from any thread: the text is applied on the main thread by a StatusNotifier.
     */
    public final void postStatus(String s) {
        mainHandler.post(new StatusNotifier(this, s, 2));
    }

    /**
     * Centers a content column at most 680dp wide inside the insets, with at least 24dp on each
     * side. Example at density 1 with no insets: a width of 1200 gives (1200 - 680) / 2 = 260 px
     * per side, and a width of 400 gives max(24, -140) = 24.
     */
    public final void updatePadding(ScrollView scrollView) {
        int width = scrollView.getWidth() > 0 ? scrollView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        int padding = Math.max(dp(24),
                (width - insets[0] - insets[2] - dp(680)) / 2);
        int left = insets[0] + padding;
        int top = insets[1] + dp(24);
        int right = insets[2] + padding;
        int bottom = insets[3] + dp(24);

        // setPadding() requests a new layout, so it is skipped when nothing changed; otherwise a
        // call from a layout pass would keep scheduling more layout passes.
        if (contentLayout.getPaddingLeft() != left
                || contentLayout.getPaddingTop() != top
                || contentLayout.getPaddingRight() != right
                || contentLayout.getPaddingBottom() != bottom) {
            contentLayout.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Stops the UI-facing parts first; a running download thread is only signalled and its
     * connections cancelled, not joined, so the activity is not held up by network I/O.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(progressUpdater);
        unregisterReceiver(installReceiver);
        Thread localThread = downloadThread;
        if (localThread != null && localThread.isAlive()) {
            stopRequested = true;
            cancelConnections();
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is set elsewhere when install permission is missing; returning from the
        // settings screen with the permission granted restarts the download once, because the flag
        // is cleared first.
        if (awaitingInstallPermission && getPackageManager().canRequestPackageInstalls()) {
            awaitingInstallPermission = false;
            startDownload();
        }
    }

    public final String deviceKind() {
        // Uses the standard 600dp smallest-width threshold to call the device a tablet in the
        // on-screen messages.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public final int dp(int value) {
        // Rounds to whole pixels; for example 24dp at a density of 2.75 gives round(66.0) = 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final File partFile() {
        // Lives in the app's private files directory, so its length is the resume point, and it is
        // appended to across runs and deleted on reset.
        return new File(getFilesDir(), "premium.apk.download");
    }

    public static String formatSize(long bytes) {
        // Uses binary units throughout: 1610612736 bytes gives "1.50 GB", 1572864 gives "1.5 MB"
        // and 3000 gives "3 KB", because 2.93 rounds up under %.0f.
        if (bytes >= 1073741824L) {
            return String.format(Locale.ROOT, "%.2f GB", bytes / 1073741824.0);
        }
        if (bytes >= 1048576L) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
        }
        return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
    }

    public static String formatPercent(long done, long total) {
        // A non-positive total would divide by zero, so it reports 0.0 % instead.
        if (total <= 0L) {
            return "0.0 %";
        }
        // Works in whole tenths of a percent and caps at 1000, so a file longer than the expected
        // total never shows more than 100.0 %. Example: done 1, total 3 gives 333 and then "33.3
        // %".
        long permille = Math.min(1000L, done * 1000L / total);
        return String.format(Locale.ROOT, "%.1f %%", permille / 10.0);
    }

    // reads "bytes <start>-<end>/<total>" into {start, total}
    public static long[] parseContentRange(String header) {
        if (header != null && header.startsWith("bytes ")) {
            String[] parts = header.substring(6).split("/");
            if (parts.length != 2) {
                return null;
            }
            String[] range = parts[0].split("-");
            try {
                if (range.length == 2) {
                    return new long[]{Long.parseLong(range[0]), Long.parseLong(parts[1])};
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Formatter's %x treats a negative byte as unsigned, so -1 becomes "ff" and every byte gives
     * exactly two lowercase digits, matching the stored fingerprint format.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }

    /**
     * Both ends of the range are inclusive, so bytes=0-0 asks for one byte. With If-Range, a
     * server whose entity no longer matches the tag sends the whole file with 200 instead of 206,
     * and the callers treat that as a changed build.
     */
    public static HttpURLConnection openRangeConnection(String url, long from, long to, String ifRange) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a changed link shows up as a non-206 status and is
        // handled by the retry logic.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "AccelerateNotebookPremiumInstaller/2.1 (Android)");
        // no compression, so the byte range is a range of the file itself
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
        if (ifRange != null && !ifRange.isEmpty()) {
            connection.setRequestProperty("If-Range", ifRange);
        }
        return connection;
    }

    /**
     * Requires resumeState to be non-null, since it is read right away. A second call while the
     * download thread is still alive is ignored, so only one InstallTask runs at a time.
     */
    public final void startDownload() {
        Thread thread = downloadThread;
        if (thread != null && thread.isAlive()) {
            return;
        }
        stopRequested = false;
        abortRequested = false;
        // a fresh start is always running, even one begun from a paused screen
        paused = false;
        statusMessage = "";
        // A file already marked as downloaded skips straight to phase 1, checking, so the progress
        // title is right from the first frame.
        phase = resumeState.downloaded ? 1 : 0;
        bytesDone.set(0L);
        bytesTotal.set(0L);
        speedSamples.clear();
        showProgress();
        messageView.setText(resumeState.url == null ? "Checking your license key…" : "");

        // The named thread runs InstallTask with mode 0; all network and file work happens there,
        // never on the main thread.
        downloadThread = new Thread(new InstallTask(this, 0), "premium-installer");
        downloadThread.start();
    }

    /**
     * Hands the calling worker its next segment under the state monitor, or null when there is
     * nothing left or the run stopped. Segments handed back by returnChunk() come first, then new
     * ones, and the call waits while neither is available.
     */
    public final DownloadChunk takeChunk(DownloadState state) {
        synchronized (state) {
            while (!isStopped(state)) {
                int size = state.queue.size();
                if (size != 0) {
                    // deliver the lowest offset first, so the file is written in order
                    int lowest = 0;
                    for (int i = 1; i < size; ++i) {
                        if (state.queue.get(i).offset < state.queue.get(lowest).offset) {
                            lowest = i;
                        }
                    }
                    ++state.heldChunks;
                    return state.queue.remove(lowest);
                }
                // New segments are cut from nextOffset, the end of the bytes handed out, not of the
                // bytes received. At most 16 pending segments are allowed, which caps memory at 16
                // × 2 MiB = 32 MiB of buffers.
                if (state.nextOffset < state.totalBytes
                        && state.pending.size() < 16) {
                    DownloadChunk chunk = new DownloadChunk();
                    chunk.offset = state.nextOffset;
                    // The segment's length is the full segment size, or the
                    // tail of the file. Example: total 5 MiB from offset 0 gives segments at 0, 2
                    // MiB and 4 MiB with lengths 2 MiB, 2 MiB and 1 MiB.
                    chunk.length = (int) Math.min(state.segmentSize,
                            state.totalBytes - chunk.offset);
                    // reuse a buffer from an earlier download when one is free,
                    // otherwise allocate once and keep it for the next downloads
                    synchronized (bufferPool) {
                        chunk.buffer = bufferPool.pollFirst();
                    }
                    // A pooled buffer smaller than the current segment size is replaced instead of
                    // reused.
                    if (chunk.buffer == null || chunk.buffer.length < state.segmentSize) {
                        chunk.buffer = new byte[state.segmentSize];
                    }
                    state.nextOffset += chunk.length;
                    state.pending.add(chunk);
                    ++state.heldChunks;
                    return chunk;
                }
                // heldChunks counts segments held by workers and not yet finished; once every byte
                // is handed out and none are held, workers get null and end.
                if (state.nextOffset >= state.totalBytes
                        && state.heldChunks == 0) {
                    return null;
                }
                try {
                    // The wait is bounded to 250 ms so stop flags and a failure are rechecked even
                    // without a notifyAll().
                    state.wait(250L);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }

    // hands a chunk back so a worker fetches it again
    public static void returnChunk(DownloadState state, DownloadChunk chunk) {
        synchronized (state) {
            // Undoes the count taken in takeChunk(), because the segment is no longer held; the
            // notifyAll() wakes a waiting worker to pick it up.
            --state.heldChunks;
            state.queue.add(chunk);
            state.notifyAll();
        }
    }

    /**
     * Appends received bytes to the file strictly in offset order. Only the head of pending is
     * written, from its written mark up to its received count; a completed head
     * is removed and its buffer pooled, and the loop moves to the next. It returns once the head
     * is still incomplete or nothing is pending.
     */
    public final void writeChunks(DownloadState state) throws DownloadException {
        // state.lock serializes writers, because any worker may call this when its segment is at
        // the head; without it two threads could write the same bytes twice.
        synchronized (state.lock) {
            while (true) {
                DownloadChunk front;
                int count;
                // count is read under the state monitor, the same monitor the worker updates it
                // under, and the head is only removed under it too.
                synchronized (state) {
                    if (state.pending.isEmpty()) {
                        return;
                    }
                    front = state.pending.get(0);
                    count = front.count;
                }
                // Writes only the bytes that arrived since the last write. Example: written 65536
                // and count 196608 writes 131072 bytes from offset 65536 in the buffer, then moves
                // the mark to 196608.
                if (count > front.written) {
                    try {
                        state.output.write(front.buffer, front.written, count - front.written);
                    } catch (IOException e) {
                        throw new DownloadException("This phone's storage is full. Free up some space, then tap Try again.", false);
                    }
                    bytesDone.addAndGet(count - front.written);
                    front.written = count;
                }
                // A head that is only partly written stays in place, so no later segment can be
                // written before it.
                if (front.written < front.length) {
                    return;
                }
                synchronized (state) {
                    state.pending.remove(0);
                    state.notifyAll();
                }
                // the segment is on disk; keep its buffer for the next download
                synchronized (bufferPool) {
                    bufferPool.addFirst(front.buffer);
                }
                front.buffer = null;
            }
        }
    }

    public final boolean isStopped(DownloadState state) {
        // A failure recorded by any worker counts as a stop, so the remaining workers leave their
        // loops as well.
        return stopRequested || abortRequested || state.failure != null;
    }

    /**
     * Probes the file link with a one-byte range at the resume point to learn the total size, ETag
     * and digest, and saves them. It returns the offset to continue from, which is 0 when the
     * server sent the whole file.
     */
    public final long probeFile(long downloaded) throws DownloadException, IOException {
        HttpURLConnection connection = openRangeConnection(
                resumeState.url, downloaded, downloaded,
                downloaded > 0L ? resumeState.etag : null);
        currentConnection = connection;
        try {
            // The connection is published in currentConnection before the response is read, so
            // cancelConnections() can reach it; if a stop came in meanwhile, the request is not
            // sent at all.
            if (stopRequested || abortRequested) {
                return downloaded;
            }
            int code = connection.getResponseCode();
            long total;
            // The returned range has to start exactly at the resume point, or appending would put
            // bytes at the wrong place in the file.
            if (code == 206) {
                long[] parsed = parseContentRange(
                        connection.getHeaderField("Content-Range"));
                if (parsed == null || parsed[0] != downloaded) {
                    throw new IOException("the server sent another part");
                }
                total = parsed[1];
            } else if (code == 200) {
                if (downloaded > 0L) {
                    statusMessage = "A newer version of Premium came out, so the download started again.";
                }
                partFile().delete();
                downloaded = 0L;
                total = connection.getContentLengthLong();
            } else {
                // 404 and 416 raise HttpStatusException, which downloadLoop() handles specially;
                // every other status is an ordinary IOException and leads to backing off.
                if (code != 404 && code != 416) {
                    throw new IOException("the server answered " + code);
                }
                throw new HttpStatusException(code);
            }
            if (total <= 0L) {
                throw new DownloadException("Premium cannot be downloaded right now. Please try again later.", false);
            }
            // A fresh probe resets checked, so verifyDownload() hashes the file again against the
            // digest that may just have changed.
            resumeState.etag = connection.getHeaderField("ETag");
            String digest = connection.getHeaderField("X-Content-SHA256");
            resumeState.sha256 = digest == null ? "" : digest.trim().toLowerCase(Locale.ROOT);
            resumeState.total = total;
            resumeState.checked = false;
            resumeState.save(this);
            return downloaded;
        } finally {
            connection.disconnect();
            currentConnection = null;
        }
    }

    public final void checkFreeSpace(long remaining) throws DownloadException {
        // Counts the bytes still to come, room for the whole file a second time, and a 256 MiB
        // margin. Example: a 100 MB file with 40 MB done needs 60 + 100 + 256 MB free.
        long needed = remaining + resumeState.total + SPARE_SPACE;
        long available = new StatFs(getFilesDir().getPath()).getAvailableBytes();
        if (available >= needed) {
            return;
        }
        throw new DownloadException("There is not enough free space on this " + deviceKind() + ". Premium needs about " + formatSize(needed) + ": free up " + formatSize(needed - available) + " more, then tap Try again.", false);
    }

    /**
     * Runs one parallel download pass from downloaded to the end and blocks until every worker
     * ends. It returns true only when the file is exactly the expected length, returns false when
     * stopped, and throws the first failure any worker recorded.
     */
    public final boolean downloadFile(long downloaded) throws DownloadException, IOException {
        DownloadState state = new DownloadState();
        state.url = resumeState.url;
        state.etag = resumeState.etag;
        state.nextOffset = downloaded;
        state.totalBytes = resumeState.total;
        state.segmentSize = SEGMENT_SIZE;
        long remaining = state.totalBytes - downloaded;
        // One worker per remaining segment, rounded up and capped at MAX_PARALLEL. For example 5
        // MiB left gives ceil(5 / 2) = 3 workers; 0 left still gives 1, which finds nothing to
        // take and ends.
        state.activeWorkers = (int) Math.max(1L,
                Math.min(MAX_PARALLEL,
                        (remaining + state.segmentSize - 1L) / state.segmentSize));

        // per worker: when it retries after a dropped connection, and its delay in seconds
        state.retryDeadlines = new long[state.activeWorkers];
        state.retryDelays = new int[state.activeWorkers];

        String shown = null;
        // Opened in append mode when resuming and truncating otherwise; the try-with-resources
        // closes it only after every worker has ended.
        try (FileOutputStream stream = new FileOutputStream(partFile(),
                downloaded > 0L)) {
            state.output = stream;
            Thread[] workers = new Thread[state.activeWorkers];
            for (int i = 0; i < state.activeWorkers; ++i) {
                workers[i] = new Thread(new DownloadWorker(this, state, i),
                        "premium-download-" + (i + 1));
                workers[i].setDaemon(true);
            }
            for (int i = 0; i < state.activeWorkers; ++i) {
                workers[i].start();
            }

            // join in short slices so the retry notice can be updated meanwhile
            for (int i = 0; i < state.activeWorkers; ++i) {
                Thread thread = workers[i];
                while (thread.isAlive()) {
                    try {
                        thread.join(250L);
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                    shown = reportBackoff(state, shown);
                }
            }
            if (state.failure instanceof NewerBuildException) {
                // the file is about to be discarded, so nothing more is written to it
            } else {
                try {
                    // A last flush after all workers ended, for bytes that arrived when their
                    // segment was not yet at the head; a write error found here becomes the pass's
                    // failure only if none was recorded earlier.
                    writeChunks(state);
                } catch (DownloadException e) {
                    if (state.failure == null) {
                        state.failure = e;
                    }
                }
            }
        }

        // If a retry notice was still up when the workers ended, it is replaced by the normal
        // status text.
        if (shown != null) {
            postStatus(statusMessage);
        }
        Exception failure = state.failure;
        // Failures are rethrown as their own types, so downloadLoop() can tell a changed build and
        // HTTP statuses from plain I/O errors.
        if (failure != null) {
            if (failure instanceof DownloadException) {
                throw (DownloadException) failure;
            }
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            throw new IOException(failure);
        }
        if (stopRequested || abortRequested) {
            return false;
        }
        // Catches a pass that ended without an error but also without every byte on disk.
        if (partFile().length() != state.totalBytes) {
            throw new IOException("the download stopped early");
        }
        return true;
    }

    // while every worker is backing off, shows when the next one retries;
    // returns the notice now shown, or null
    public final String reportBackoff(DownloadState state, String shown) {
        // The notice appears only when every worker is waiting at once, and then shows the delay
        // of the worker with the earliest deadline; a single waiting worker changes nothing on
        // screen.
        String message = null;
        synchronized (state) {
            int earliest = -1;
            int parked = 0;
            for (int i = 0; i < state.retryDeadlines.length; ++i) {
                if (state.retryDeadlines[i] != 0L) {
                    ++parked;
                    if (earliest < 0 || state.retryDeadlines[i] < state.retryDeadlines[earliest]) {
                        earliest = i;
                    }
                }
            }
            if (parked > 0 && parked == state.activeWorkers) {
                message = "The connection dropped. Trying again in "
                        + state.retryDelays[earliest] + " seconds…";
            }
        }
        // Posts only when the notice changes, so the 250 ms polling in downloadFile() does not
        // repost the same text. Clearing it brings back statusMessage.
        if (!Objects.equals(message, shown)) {
            postStatus(message != null ? message : statusMessage);
            return message;
        }
        return shown;
    }

    /**
     * Fetches the rest of one segment into its buffer and writes it out as soon as it becomes the
     * head. It returns false when the run stopped mid-way, without releasing the segment, and true
     * once the segment is complete, after releasing it from heldChunks.
     */
    public final boolean downloadChunk(DownloadState state, DownloadChunk chunk, int[] failures) throws DownloadException, IOException {
        if (chunk.count < chunk.length) {
            // Starts after the bytes already received, so a segment retried after a dropped
            // connection continues rather than starting over. Example: offset 4194304, count 65536
            // and length 2097152 ask for bytes 4259840 to 6291455.
            long from = chunk.offset + chunk.count;
            long to = chunk.offset + chunk.length - 1L;

            HttpURLConnection connection = openRangeConnection(state.url, from, to, state.etag);
            // only a connection whose body was read to the end is left open for reuse
            boolean reusable = false;
            synchronized (activeConnections) {
                activeConnections.add(connection);
            }
            try {
                if (isStopped(state)) {
                    return false;
                }
                int code = connection.getResponseCode();
                // The request always carries the ETag as If-Range, so a 200 here means the stored
                // tag no longer matches the file on the server.
                if (code == 200) {
                    // the build changed since the link was issued; the file on
                    // disk belongs to a different build from here on
                    throw new NewerBuildException("a newer build came out");
                }
                if (code == 404 || code == 416) {
                    throw new HttpStatusException(code);
                }
                if (code != 206) {
                    throw new IOException("the server answered " + code);
                }
                long[] parsed = parseContentRange(
                        connection.getHeaderField("Content-Range"));
                // Both the start and the total must match; a different total means the server is
                // describing another file.
                if (parsed == null || parsed[0] != from || parsed[1] != state.totalBytes) {
                    throw new IOException("the server sent another part");
                }

                try (InputStream in = connection.getInputStream()) {
                    while (chunk.count < chunk.length) {
                        // Reads at most 64 KiB at a time so count, progress and the stop check
                        // advance in small steps.
                        int read = in.read(chunk.buffer, chunk.count,
                                Math.min(65536, chunk.length - chunk.count));
                        if (read <= 0) {
                            throw new IOException("the download stopped early");
                        }
                        synchronized (state) {
                            // count is updated under the state monitor because writeChunks() reads
                            // it from another thread under the same monitor.
                            chunk.count += read;
                        }
                        bytesReceived.addAndGet(read);
                        // progress resets what the retry allowance counts
                        failures[0] = 0;
                        if (isStopped(state)) {
                            return false;
                        }
                        // this segment is the oldest pending one, so write
                        // what it has so far
                        if (peekFirstChunk(state) == chunk) {
                            writeChunks(state);
                        }
                    }
                    reusable = true;
                }
            } finally {
                synchronized (activeConnections) {
                    activeConnections.remove(connection);
                }
                // a half-read connection cannot be reused
                if (!reusable) {
                    connection.disconnect();
                }
            }
        }
        // Also reached directly when the segment was already complete, so every segment handed out
        // by takeChunk() is released exactly once on success.
        synchronized (state) {
            --state.heldChunks;
            state.notifyAll();
        }
        return true;
    }

    // a worker's segment is complete: it goes to the part file, with any complete ones after it,
    // once every segment before it is written
    public final void chunkFinished(DownloadState state) throws DownloadException {
        writeChunks(state);
    }

    public static DownloadChunk peekFirstChunk(DownloadState state) {
        // Returns the head without removing it; pending is in offset order because takeChunk()
        // appends new segments in increasing offset.
        synchronized (state) {
            return state.pending.isEmpty() ? null : state.pending.get(0);
        }
    }

    /**
     * Confirms the finished file is complete, matches the server's digest when one was sent and is
     * a single-signer APK with the expected package name and certificate. It returns false only
     * when stopped during hashing; any mismatch deletes the file, resets the saved state and
     * throws.
     */
    public final boolean verifyDownload() throws DownloadException {
        File part = partFile();
        // A wrong length means the file was not really finished, so it is unmarked as downloaded
        // and kept for the next attempt to resume.
        if (part.length() != resumeState.total) {
            resumeState.downloaded = false;
            resumeState.save(this);
            throw new DownloadException("The download is not complete. Tap Try again to carry on with it.", false);
        }
        // A digest that was already matched once is not hashed again; an empty digest skips
        // hashing, and the signature check below still runs.
        if (!resumeState.checked && resumeState.sha256 != null && !resumeState.sha256.isEmpty()) {
            // Switches the progress counters to hashing: bytesDone now counts hashed bytes against
            // the file length.
            bytesTotal.set(part.length());
            bytesDone.set(0L);
            try (InputStream input = new FileInputStream(part)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[1048576];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                    bytesDone.addAndGet(read);
                    if (stopRequested || abortRequested) {
                        return false;
                    }
                }
                String actual = toHex(digest.digest());
                // The computed hex is lowercase and the stored digest was lowercased when saved,
                // so a plain equals compares them correctly.
                if (!actual.equals(resumeState.sha256)) {
                    part.delete();
                    resumeState.downloaded = false;
                    resumeState.etag = null;
                    resumeState.save(this);
                    throw new DownloadException("The download was damaged on the way. Tap Try again to download it again.", false);
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new DownloadException("The download could not be checked: " + e.getMessage(), false);
            }
            resumeState.checked = true;
            resumeState.save(this);
        }
        postStatus("Making sure it is Premium, signed by us…");
        try {
            // GET_SIGNATURES is always requested; GET_SIGNING_CERTIFICATES is added from API 28,
            // when signingInfo is available.
            int flags = PackageManager.GET_SIGNATURES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags |= PackageManager.GET_SIGNING_CERTIFICATES;
            }
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.getPackageArchiveInfo(part.getPath(), PackageManager.PackageInfoFlags.of(flags))
                    : pm.getPackageArchiveInfo(part.getPath(), flags);
            // The archive has to parse and carry exactly the expected package name before any
            // certificate is looked at.
            if (packageInfo != null && PREMIUM_PACKAGE.equals(packageInfo.packageName)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    // With more than one signer the history is not checked, so such an APK always
                    // fails; a single signer passes if any certificate in its rotation history
                    // matches the fingerprint.
                    if (!signingInfo.hasMultipleSigners()) {
                        Signature[] signatures = signingInfo.getSigningCertificateHistory();
                        if (signatures != null) {
                            for (Signature signature : signatures) {
                                String signatureFingerprint = "";
                                try {
                                    signatureFingerprint = toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
                                } catch (NoSuchAlgorithmException ignored) {
                                }
                                if (SIGNING_CERT_SHA256.equals(signatureFingerprint)) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // The older path is used below API 28 or when signingInfo is null, and it
                    // accepts exactly one signature.
                    Signature[] signatures = packageInfo.signatures;
                    if (signatures != null && signatures.length == 1) {
                        Signature signature = signatures[0];
                        String signatureFingerprint = "";
                        try {
                            signatureFingerprint = toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
                        } catch (NoSuchAlgorithmException ignored) {
                        }
                        if (SIGNING_CERT_SHA256.equals(signatureFingerprint)) {
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Reached for every check that did not return true, including a RuntimeException while
        // parsing; the file and tags are cleared so the next attempt downloads from scratch.
        part.delete();
        resumeState.downloaded = false;
        resumeState.checked = false;
        resumeState.etag = null;
        resumeState.save(this);
        throw new DownloadException("This download is not Accelerate Notebook Premium as we sign it, so it was not installed. Tap Try again; if this keeps happening, please contact us.", false);
    }

    /**
     * Repeats probe-and-download passes until the file is complete, a stop is requested, or a
     * failure keeps coming back. It returns true when the file is complete, false when stopped,
     * and throws a DownloadException with a message for the user when it gives up.
     */
    public final boolean downloadLoop() throws DownloadException {
        // Three separate retry counters; each is reset when a pass made the part file longer, so
        // only failures without progress lead toward giving up.
        int newerBuilds = 0;
        int interruptions = 0;
        int expiredLinks = 0;
        File part = partFile();
        while (!stopRequested && !abortRequested) {
            // The resume point is re-read from the file on every pass, so bytes written by a
            // failed pass are kept.
            long downloaded = part.length();
            try {
                // A link older than 19800 seconds, which is 5.5 hours, is fetched again before it
                // is used.
                boolean expired = resumeState.url == null
                        || System.currentTimeMillis() / 1000L
                        - resumeState.gotAt > 19800L;
                if (expired) {
                    resumeState.url = requestDownloadUrl();
                    resumeState.gotAt = System.currentTimeMillis() / 1000L;
                    resumeState.save(this);
                }
                if (stopRequested || abortRequested) {
                    return false;
                }
                long total = resumeState.total;
                // A part file longer than the known total cannot belong to this file, so it is
                // discarded.
                if (total > 0L && downloaded > total) {
                    part.delete();
                    downloaded = 0L;
                }
                // A file that is already complete is not requested again.
                if (resumeState.total > 0L && downloaded == resumeState.total) {
                    return true;
                }
                // May return 0 when the server sent a different build, so the free-space check and
                // counters below use the returned offset.
                downloaded = probeFile(downloaded);
                if (stopRequested || abortRequested) {
                    return false;
                }
                checkFreeSpace(resumeState.total - downloaded);
                bytesTotal.set(resumeState.total);
                bytesDone.set(downloaded);
                postStatus(statusMessage);
                return downloadFile(downloaded);
            } catch (NewerBuildException e) {
                currentConnection = null;
                if (stopRequested || abortRequested) {
                    return false;
                }
                // A changed build during a pass that still added bytes starts the count over;
                // three changes in a row without progress give up.
                if (part.length() > downloaded) {
                    newerBuilds = 0;
                }
                if (++newerBuilds > 2) {
                    throw new DownloadException("Premium cannot be downloaded right now. Please try again later.", false);
                }
                part.delete();
                resumeState.etag = null;
                resumeState.total = 0L;
                resumeState.checked = false;
                resumeState.save(this);
                statusMessage = "A newer version of Premium came out, so the download started again.";
            } catch (HttpStatusException e) {
                currentConnection = null;
                if (stopRequested || abortRequested) {
                    return false;
                }
                if (part.length() > downloaded) {
                    interruptions = 0;
                    expiredLinks = 0;
                }
                int status = e.statusCode;
                // The first two 404s drop the link so the next pass fetches a new one; from the
                // third on they are treated like a dropped connection.
                if (status == 404) {
                    expiredLinks++;
                    if (expiredLinks <= 2) {
                        resumeState.url = null;
                    } else {
                        interruptions = waitBeforeRetry(interruptions);
                    }
                } else if (status == 416) {
                    part.delete();
                } else {
                    interruptions = waitBeforeRetry(interruptions);
                }
            } catch (IOException e) {
                currentConnection = null;
                if (stopRequested || abortRequested) {
                    return false;
                }
                // Any other I/O error, including a timeout, backs off with a delay that doubles;
                // progress in this pass resets the count first.
                if (part.length() > downloaded) {
                    interruptions = 0;
                }
                interruptions = waitBeforeRetry(interruptions);
            }
        }
        return false;
    }

    /**
     * Exchanges the license key for a file link. The server answers with a redirect whose Location
     * either contains the file path or carries an error marker, and network errors surface as
     * IOException for downloadLoop() to back off on.
     */
    public final String requestDownloadUrl() throws DownloadException, IOException {
        postStatus("Checking your license key…");
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("installer.api", "https://api.installer.example") + "/download/premium").openConnection();
        currentConnection = connection;
        String location;
        try {
            // The redirect is read rather than followed, because the Location header itself is the
            // result.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", "AccelerateNotebookPremiumInstaller/2.1 (Android)");
            // The key is form-encoded, so characters such as '&' or '=' in it cannot break the
            // body.
            byte[] body = ("license_key=" + URLEncoder.encode(resumeState.key, "UTF-8") + "&platform=android").getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // The status code is not used; reading it only makes sure the response headers have
            // arrived before Location is read.
            connection.getResponseCode();
            location = connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
            currentConnection = null;
        }
        if (location == null) {
            location = "";
        }
        // A file link is checked first, so an error marker elsewhere in a valid link cannot reject
        // it.
        if (location.contains("/download/file/")) {
            postStatus(statusMessage);
            return location;
        }
        if (location.contains("e=2")) {
            throw new DownloadException("Too many tries. Please wait a few minutes, then tap Try again.", false);
        }
        if (location.contains("e=3")) {
            throw new DownloadException("Premium cannot be downloaded right now. Please try again later.", false);
        }
        // Any other answer, including no Location at all, is reported as a rejected key.
        throw new DownloadException("That license key cannot install Premium. Check it against your purchase email and try again.", true);
    }

    /**
     * Counts one more consecutive failure and sleeps before the next attempt. Delays are min(30,
     * 2^n) seconds: 2, 4, 8, 16, 30, 30 for n = 1 to 6; the seventh failure in a row throws
     * instead.
     */
    public final int waitBeforeRetry(int interruptions) throws DownloadException {
        interruptions++;
        if (interruptions > 6) {
            throw new DownloadException("The connection keeps dropping. Check your internet connection, then tap Try again.", false);
        }
        int seconds = Math.min(30, 1 << interruptions);
        postStatus("The connection dropped. Trying again in " + seconds + " seconds…");
        // Sleeping in 100 ms steps lets a stop end the wait early; an interrupt skips only the
        // current step.
        for (int step = 0; step < seconds * 10 && !stopRequested && !abortRequested; ++step) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        postStatus(statusMessage);
        return interruptions;
    }

    /**
     * Shows or hides the views for a screen step: 1 shows key entry and the buy link, 2 shows only
     * the progress text and bar, 3 and 4 also show the step view and detail line, and other steps
     * such as 6 show none of them.
     */
    public final void setStep(int step, String title, String subtitle) {
        currentStep = step;
        titleView.setText(title);
        subtitleView.setText(subtitle);
        boolean downloading = step == 3 || step == 4;
        keyInput.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        buyLinkView.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        stepView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progressText.setVisibility(downloading || step == 2 ? View.VISIBLE : View.GONE);
        progressView.setVisibility(downloading || step == 2 ? View.VISIBLE : View.GONE);
        detailView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // Outside the download steps the progress text and detail line are emptied, so old numbers
        // do not linger there.
        if (!downloading) {
            progressText.setText("");
            detailView.setText("");
        }
        progressView.invalidate();
        stepView.invalidate();
    }

    public static void setButton(GradientButton button, String text, String description) {
        // A null text hides the button and leaves its label and tooltip as they were; every call
        // re-enables it, so a button disabled on one screen does not stay disabled on the next.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setEnabled(true);
        if (text == null) {
            return;
        }
        button.setText(text.toUpperCase(Locale.ROOT));
        button.setTooltipText(description);
    }

    public final void setButtons(String primaryText, String primaryDescription,
                                 String secondaryText, String secondaryDescription,
                                 String tertiaryText, String tertiaryDescription) {
        setButton(primaryButton, primaryText, primaryDescription);
        setButton(secondaryButton, secondaryText, secondaryDescription);
        setButton(tertiaryButton, tertiaryText, tertiaryDescription);
    }

    /**
     * The key prompt offers only the primary button; the message argument is shown below, for
     * example an error from an earlier attempt.
     */
    public final void showInstallPrompt(String message) {
        setStep(1, "Install Premium", "Enter the license key from your purchase email. Premium is downloaded from our server and installed on this " + deviceKind() + ".");
        messageView.setText(message);
        setButtons("Install", "Check the key, then download and install Premium", null, null, null, null);
    }

    /**
     * Builds the resume screen from the saved state and the part file's length, and seeds the
     * shared progress fields with the saved position so the progress display starts from there.
     */
    public final void showResume() {
        long downloadedBytes = partFile().length();
        String body;
        if (resumeState.downloaded) {
            body = "Premium was downloaded; it still has to be checked and installed.";
        } else if (downloadedBytes > 0L && resumeState.total > 0L) {
            body = "The download stopped at " + formatPercent(downloadedBytes, resumeState.total) + ": " + formatSize(downloadedBytes) + " of " + formatSize(resumeState.total) + ".";
        } else {
            body = "The download had not started yet.";
        }
        setStep(2, "Carry on installing Premium", body + " It carries on from there.");
        messageView.setText("");
        // shown as paused until the user carries on
        paused = true;
        // These values match what startDownload() will set, so the bar shows no jump when the user
        // carries on.
        phase = resumeState.downloaded ? 1 : 0;
        bytesDone.set(resumeState.downloaded ? 0L : downloadedBytes);
        bytesTotal.set(resumeState.downloaded ? 0L : resumeState.total);
        progressText.setText(resumeState.downloaded || resumeState.total <= 0L ? "" : formatPercent(downloadedBytes, resumeState.total));
        setButtons("Continue", "Carry on where it stopped", "Start over", "Delete what was downloaded and start again", "Cancel", "Stop installing and delete what was downloaded");
    }

    /**
     * Chooses the title from paused and phase, then offers Resume and Cancel while paused, or
     * Pause and Cancel while running. Both are disabled in phase 2, installing.
     */
    public final void showProgress() {
        String title;
        if (paused) {
            title = "Paused";
        } else {
            switch (phase) {
                case 0:
                    title = "Downloading Premium";
                    break;
                case 1:
                    title = "Checking the download";
                    break;
                default:
                    title = "Installing Premium";
                    break;
            }
        }
        setStep(3, title, "Premium is downloaded from our server, checked, and installed on this " + deviceKind() + ".");
        messageView.setText(statusMessage);
        if (paused) {
            setButtons("Resume", "Carry on where it stopped", null, null, "Cancel", "Stop installing and delete what was downloaded");
            return;
        }
        setButtons(null, null, "Pause", "Stop for now: Resume carries on where it stopped", "Cancel", "Stop installing and delete what was downloaded");
        // Pause and Cancel are off while installing
        secondaryButton.setEnabled(phase != 2);
        tertiaryButton.setEnabled(phase != 2);
    }

    public final void showError(String message) {
        // The error message goes in the subtitle and the message line is cleared, so only one
        // explanation is shown.
        setStep(6, "Premium is not installed yet", message);
        messageView.setText("");
        setButtons("Try again", "Try again from where it stopped", "Close", "Close the installer: it carries on from here next time", null, null);
    }

    /**
     * Collects the probe or key connection and every open segment connection into one list. The
     * list is a copy taken under the lock, so segment workers can keep adding and removing
     * connections while the new thread handles it.
     */
    public final void cancelConnections() {
        ArrayList<HttpURLConnection> connections = new ArrayList<>();
        HttpURLConnection current = currentConnection;
        if (current != null) {
            connections.add(current);
        }
        synchronized (activeConnections) {
            connections.addAll(activeConnections);
        }
        if (!connections.isEmpty()) {
            new Thread(new InstallTask(connections, 7)).start();
        }
    }

    /**
     * Backs off one worker after a failure, with the same 2, 4, 8, 16, 30, 30 second schedule as
     * waitBeforeRetry(), but counted in its own failures array. It returns false on the seventh
     * failure in a row, and publishes the deadline and delay for reportBackoff() while sleeping.
     */
    public final boolean scheduleRetry(DownloadState state, int workerIndex, int[] failures) {
        int streak = failures[0] + 1;
        failures[0] = streak;
        if (streak > 6) {
            return false;
        }
        int seconds = Math.min(30, 1 << streak);
        synchronized (state) {
            // The deadline uses the elapsed-time clock, so a wall-clock change cannot reorder
            // which worker reportBackoff() picks as earliest; 0 means not waiting.
            state.retryDeadlines[workerIndex] = SystemClock.elapsedRealtime() + seconds * 1000L;
            state.retryDelays[workerIndex] = seconds;
        }
        for (int step = 0; step < seconds * 10 && !isStopped(state); ++step) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (state) {
            // Cleared after the sleep, including when a stop cut it short, so reportBackoff()
            // stops counting this worker as waiting.
            state.retryDeadlines[workerIndex] = 0L;
        }
        return true;
    }

    /**
     * Sizes are in sp, as TextView.setTextSize(float) uses by default, and the color is a packed
     * ARGB int.
     */
    public final TextView makeLabel(float size, int color, Typeface typeface) {
        TextView textView = new TextView(this);
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        return textView;
    }
}
