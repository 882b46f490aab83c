package app.download.chunked;

/**
 * The server's answer makes the download impossible: an error status, a range it did not honour or
 * a connection closed mid-chunk.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
