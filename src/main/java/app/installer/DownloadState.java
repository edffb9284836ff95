/*
 * Its fields are public and shared between worker threads. DownloadWorker reads and writes failure
 * and activeWorkers while holding this object's monitor.
 */
package app.installer;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** State shared by the download workers. */
public final class DownloadState {
    public final Object lock = new Object();
    public final ArrayList<DownloadChunk> pending = new ArrayList<>();
    public final ArrayList<DownloadChunk> queue = new ArrayList<>();
    public long nextOffset;
    public long totalBytes;
    public int segmentSize;
    public int heldChunks;
    public int activeWorkers;
    public FileOutputStream output;
    public String etag;
    public String url;
    public int[] retryDelays;
    public long[] retryDeadlines;
    /**
     * It is volatile, so threads polling it see a recorded failure without locking.
     */
    public volatile Exception failure;
}
