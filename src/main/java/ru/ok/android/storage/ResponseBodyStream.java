/*
 * Counts the bytes read from a wrapped response body and reports the outcome once to a listener,
 * together with the request metrics. Reaching end of stream or closing reports success, and an
 * IOException from a read reports failure before it is rethrown. Any later event is ignored, so
 * close after end of stream adds no second report. Each non-empty block read also starts a metrics
 * chunk of its size.
 */
package ru.ok.android.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a response body, counts what is read and reports once when the body ends: at the end of
 * the stream or at close as done, on a read error as failed.
 */
class ResponseBodyStream extends FilterInputStream {

  interface CompletionListener {
    void onCompleted(boolean complete, long receivedBytes, IOException ex, RequestMetrics metrics);
  }

  private final CompletionListener listener;
  private final RequestMetrics metrics;
  private long received;
  /**
   * Set by the first report and never cleared; it makes the callback and markResult one-shot.
   */
  private boolean reported;

  ResponseBodyStream(InputStream body, CompletionListener listener, RequestMetrics metrics) {
    super(body);
    this.listener = listener;
    this.metrics = metrics;
  }

  @Override
  public int read() throws IOException {
    try {
      int b = super.read();
      if (b < 0) {
        report(true, null);
      } else {
        received++;
      }
      return b;
    } catch (IOException ex) {
      report(false, ex);
      throw ex;
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int count) throws IOException {
    try {
      int n = super.read(buffer, offset, count);
      if (n < 0) {
        report(true, null);
      } else if (n > 0) {
        received += n;
        metrics.startChunk(n);
      }
      return n;
    } catch (IOException ex) {
      report(false, ex);
      throw ex;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      // In finally so a close that throws still reports; after an earlier end-of-stream or error
      // report this does nothing.
      report(true, null);
    }
  }

  private void report(boolean complete, IOException ex) {
    if (reported) {
      return;
    }
    reported = true;
    metrics.markResult(complete);
    listener.onCompleted(complete, received, ex, metrics);
  }
}
