/*
 * Describes one byte range of the download and its buffer.
 */
package app.installer;

public final class DownloadChunk {
    public long offset;
    public int length;
    public int count;
    public int written;
    public byte[] buffer;
}
