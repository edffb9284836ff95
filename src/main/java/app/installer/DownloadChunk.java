/*
 * Describes one byte range of the download and its buffer.
 */
package app.installer;

public final class DownloadChunk {
    public long offset;
    public int index;
    public int count;
    public int retries;
    public byte[] buffer;
}
