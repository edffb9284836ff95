/*
 * Redraws the install progress from the activity's shared counters, then reposts itself on the
 * main handler every 250 ms. The fraction is bytesDone over bytesTotal, so each phase must put
 * its total into bytesTotal. The bar and phase marks are updated on every tick, the texts only
 * while currentStep is 3 or 4, and the title only in step 3.
 */
package app.installer;

import android.os.SystemClock;

import com.valratix.installer.InstallerActivity;

/** Refreshes the progress display every 250 ms. */
public final class ProgressUpdater implements Runnable {
    public final InstallerActivity activity;

    public ProgressUpdater(InstallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long done = activity.bytesDone.get();
        long total = activity.bytesTotal.get();
        boolean downloading =
                activity.currentStep == 3 || activity.currentStep == 4;
        // With no total yet, the fraction stays 0 instead of dividing by zero.
        activity.progressView.progress = total > 0 ? (double) done / total : 0;
        activity.progressView.indeterminate = activity.paused;
        activity.progressView.state = activity.phase;
        activity.stepView.currentStep = activity.phase;
        activity.stepView.reducedMotion = activity.paused;
        if (downloading) {
            // Phases: 0 download, 1 verify, 2 install.
            String title =
                    activity.paused ? "Paused"
                    : activity.phase == 0 ? "Downloading Premium"
                    : activity.phase == 1 ? "Checking the download"
                    : "Installing Premium";
            // The title is compared first, so the view is set only when its text actually changes.
            if (activity.currentStep == 3 && !title.contentEquals(activity.titleView.getText()))
                activity.titleView.setText(title);
            // A total of zero means the size is not known yet. During the download this shows
            // Connecting.
            if (total <= 0) {
                activity.progressText.setText("");
                activity.detailView.setText(
                        activity.phase == 0 ? "Connecting…" : "");
            } else {
                activity.progressText.setText(InstallerActivity.formatPercent(done, total));
                if (activity.phase == 2) {
                    activity.detailView.setText("Handing Premium to Android: "
                            + InstallerActivity.formatSize(done) + " of "
                            + InstallerActivity.formatSize(total));
                } else {
                    double now = SystemClock.elapsedRealtime() / 1000.0;
                    // The speed is measured over the samples of the last six seconds.
                    long gauged = activity.phase == 0
                            ? activity.bytesReceived.get() : done;
                    // Each speed sample holds seconds and bytes.
                    activity.speedSamples.addLast(new double[] { now, gauged });
                    // Samples older than six seconds are dropped, but two always remain, so an
                    // anchor stays available.
                    while (activity.speedSamples.size() > 2
                            && now - activity.speedSamples.peekFirst()[0] > 6) {
                        activity.speedSamples.removeFirst();
                    }
                    String note;
                    // A speed needs at least three samples. For example, an anchor at 10 s with 1
                    // MB and now at 15 s with 6 MB gives 1 MB/s.
                    if (activity.paused || activity.speedSamples.size() <= 2) {
                        note = "";
                    } else {
                        double[] anchor = activity.speedSamples.peekFirst();
                        double speed = (gauged - anchor[1])
                                / Math.max(0.001, now - anchor[0]);
                        // Below 1 KiB/s, no speed or time is shown. For example, 90 MB left at 1
                        // MB/s is 90 s, shown as about 2 min. 4000 s is shown as 1 h and
                        // ceil(400/60) = 7 min.
                        if (speed > 1024) {
                            note = " · " + InstallerActivity.formatSize((long) speed) + "/s · ";
                            double secondsLeft = (total - done) / speed;
                            if (secondsLeft < 60) {
                                note += "less than a minute left";
                            } else if (secondsLeft < 3600) {
                                note += "about " + (int) Math.ceil(secondsLeft / 60) + " min left";
                            } else {
                                note += "about " + (int) (secondsLeft / 3600) + " h "
                                        + (int) Math.ceil((secondsLeft % 3600) / 60) + " min left";
                            }
                        } else {
                            note = "";
                        }
                    }
                    activity.detailView.setText(
                            (activity.phase == 1 ? "Checked " : "")
                            + InstallerActivity.formatSize(done) + " of "
                            + InstallerActivity.formatSize(total)
                            + (activity.paused ? "" : note));
                }
            }
        }
        // Reposting keeps the refresh running for as long as this callback stays queued on the
        // handler.
        activity.mainHandler.postDelayed(this, 250);
    }
}
