/*
 * A download or install failure with a message for the user. When discardDownload is set, the
 * partial file and the saved resume state are erased, so the next attempt starts over.
 */
package app.installer;

public final class DownloadException extends Exception {
    public final boolean discardDownload;

    public DownloadException(String message, boolean discardDownload) {
        super(message);
        this.discardDownload = discardDownload;
    }
}
