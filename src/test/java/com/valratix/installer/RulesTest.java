/*
 * Tests the installer's rules directly, without a download: number and header formats, how
 * segments are cut and handed out, retry limits and back-off notices, and the live progress line.
 */
package com.valratix.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import app.installer.DownloadChunk;
import app.installer.DownloadException;
import app.installer.DownloadState;

/** The rules the jobs rest on: formats, segment cutting, retry limits and live progress. */
public class RulesTest extends InstallerTestBase {
    static final long MIB = 1024 * 1024;

    @Test
    public void formatsSizesPercentsAndContentRanges() {
        // 1610612736 bytes are 1.5 GiB, shown with two decimals; 1572864 bytes are 1.5 MiB, shown
        // with one; 3000 bytes are 2.93 KiB, rounded to 3 KB.
        assertEquals("1.50 GB", InstallerActivity.formatSize(1610612736L));
        assertEquals("1.5 MB", InstallerActivity.formatSize(1572864L));
        assertEquals("3 KB", InstallerActivity.formatSize(3000L));
        assertEquals("33.3 %", InstallerActivity.formatPercent(1, 3));
        // Percents are capped at 100.0, and a zero total gives 0.0 rather than a division by zero.
        assertEquals("100.0 %", InstallerActivity.formatPercent(5, 3));
        assertEquals("0.0 %", InstallerActivity.formatPercent(5, 0));
        // The result holds the start and the total, not the end: here the third segment starts at
        // 4 MiB of 5255225. The unsatisfied form, a missing total, a non-number and null all give
        // null.
        assertArrayEquals(new long[] {4194304L, 5255225L},
                InstallerActivity.parseContentRange("bytes 4194304-5255224/5255225"));
        assertNull(InstallerActivity.parseContentRange("bytes */5255225"));
        assertNull(InstallerActivity.parseContentRange("bytes 0-1"));
        assertNull(InstallerActivity.parseContentRange("bytes x-1/2"));
        assertNull(InstallerActivity.parseContentRange(null));
    }

    @Test
    public void takeChunkCutsSegmentsAndHandsBackTheLowestOffsetFirst() throws Exception {
        launch();
        DownloadState state = new DownloadState();
        // 5 MiB is cut into segments of 2 MiB, 2 MiB and a last one of 1 MiB.
        state.totalBytes = 5 * MIB;
        state.segmentSize = InstallerActivity.SEGMENT_SIZE;
        DownloadChunk first = activity.takeChunk(state);
        DownloadChunk second = activity.takeChunk(state);
        DownloadChunk third = activity.takeChunk(state);
        assertArrayEquals(new long[] {0, 2 * MIB, 4 * MIB}, new long[] {first.offset, second.offset, third.offset});
        assertArrayEquals(new int[] {(int) (2 * MIB), (int) (2 * MIB), (int) MIB},
                new int[] {first.length, second.length, third.length});

        // Chunks handed back are taken again lowest offset first, whatever order they were
        // returned in.
        InstallerActivity.returnChunk(state, third);
        InstallerActivity.returnChunk(state, second);
        assertSame(second, activity.takeChunk(state));
        assertSame(third, activity.takeChunk(state));
        // every segment complete and released: nothing is left to take
        for (DownloadChunk chunk : new DownloadChunk[] {first, second, third}) {
            // A count equal to the length marks a chunk complete, so downloadChunk releases it as
            // done.
            chunk.count = chunk.length;
            activity.downloadChunk(state, chunk, new int[1]);
        }
        assertNull(activity.takeChunk(state));
    }

    @Test
    public void retriesGiveUpOnTheSeventhFailureInARow() throws Exception {
        launch();
        try {
            // Six earlier failures make this the seventh in a row, which ends the download with an
            // error.
            activity.waitBeforeRetry(6);
            fail();
        } catch (DownloadException e) {
            assertEquals("The connection keeps dropping. Check your internet connection, then tap Try again.",
                    e.getMessage());
        }
        DownloadState state = new DownloadState();
        state.activeWorkers = 2;
        state.retryDeadlines = new long[2];
        state.retryDelays = new int[2];
        assertFalse(activity.scheduleRetry(state, 0, new int[] {6}));
        // the notice shows only while every worker waits, with the earliest retry
        state.retryDeadlines[0] = 9000;
        state.retryDelays[0] = 16;
        // Only worker 0 is waiting, so no notice is shown.
        assertNull(activity.reportBackoff(state, null));
        state.retryDeadlines[1] = 5000;
        state.retryDelays[1] = 8;
        // Both workers wait; worker 1's deadline of 5000 is the earlier one, so its 8-second delay
        // is shown.
        assertEquals("The connection dropped. Trying again in 8 seconds…", activity.reportBackoff(state, null));
    }

    @Test
    public void progressShowsSpeedAndTimeLeftWhileItRuns() throws Exception {
        launch();
        activity.showProgress();
        activity.bytesTotal.set(100 * MIB);
        activity.bytesDone.set(10 * MIB);
        // Three ticks of 250 ms each add 0.25 MiB, so 0.75 MiB in 0.75 s is 1.0 MB/s. At that
        // speed the 90 MB left take 90 s, shown as about 2 min.
        for (int tick = 0; tick < 3; tick++) {
            activity.bytesReceived.addAndGet(MIB / 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals("Downloading Premium", text(activity.titleView));
        assertEquals("10.0 %", text(activity.progressText));
        assertEquals("10.0 MB of 100.0 MB · 1.0 MB/s · about 2 min left", text(activity.detailView));
        // The bar follows bytesDone over bytesTotal, 10 of 100 MiB, not the bytes received.
        assertEquals(0.1, activity.progressView.progress, 1e-9);
    }
}
