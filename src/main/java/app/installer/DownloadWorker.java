/*
 * Runs one of several download threads over a shared DownloadState. The state's monitor guards
 * failure and activeWorkers, and its notifyAll wakes whoever waits on it. Chunks come from the
 * activity's takeChunk and are fetched by downloadChunk. Failures fall into three kinds: fatal,
 * retried, and unexpected.
 */
package app.installer;

import com.valratix.installer.InstallerActivity;

import java.io.IOException;

/** A download worker: takes chunks from the shared state and fetches them
 *  until none are left, the download stops or retrying is given up. */
public final class DownloadWorker implements Runnable {
    public final InstallerActivity activity;
    public final DownloadState state;
    public final int workerIndex;

    public DownloadWorker(InstallerActivity activity, DownloadState state, int workerIndex) {
        this.activity = activity;
        this.state = state;
        this.workerIndex = workerIndex;
    }

    @Override
    public void run() {
        // This is a one-element array, so downloadChunk and scheduleRetry can update this worker's
        // attempt count in place.
        int[] attemptBox = { 0 };
        DownloadChunk chunk = null;
        try {
            while (!activity.isStopped(state)) {
                // A chunk that failed is kept and retried before a new one is taken.
                if (chunk == null) {
                    chunk = activity.takeChunk(state);
                    if (chunk == null) break;
                }
                try {
                    if (activity.downloadChunk(state, chunk, attemptBox)) {
                        chunk = null;
                        activity.chunkFinished(state);
                    }
                } catch (NewerBuildException | HttpStatusException e) {
                    if (!activity.isStopped(state)) {
                        synchronized (state) {
                            if (state.failure == null) state.failure = e;
                            state.notifyAll();
                        }
                        activity.cancelConnections();
                    }
                    break;
                } catch (IOException network) {
                    if (activity.isStopped(state)) break;
                    if (!activity.scheduleRetry(state, workerIndex, attemptBox)) {
                        // No more retries here: the chunk goes back to the shared state.
                        InstallerActivity.returnChunk(state, chunk);
                        break;
                    }
                }
            }
        } catch (Exception bug) {
            // Any other exception is recorded the same way, so it reaches the waiters as the
            // download's failure.
            synchronized (state) {
                if (state.failure == null) state.failure = bug;
                state.notifyAll();
            }
            activity.cancelConnections();
        } finally {
            synchronized (state) {
                // Every exit, including breaks and exceptions, lowers the count under the lock.
                // The last worker out records a connection failure when bytes are still missing
                // and no stop, abort or earlier failure accounts for it.
                state.activeWorkers--;
                if (state.activeWorkers == 0 && state.failure == null) {
                    if (!activity.stopRequested && !activity.abortRequested
                            && (!state.queue.isEmpty() || state.nextOffset < state.totalBytes)) {
                        // The last worker quit while parts are still missing.
                        state.failure = new DownloadException(
                                "The connection keeps dropping. Check your internet connection, then tap Try again.",
                                false);
                    }
                }
                state.notifyAll();
            }
        }
    }
}
