/*
 * Measures milliseconds since start. A startMillis of -1 means not started, so elapsed gives 0 and
 * elapsedOr gives its default until start runs.
 */
package app.util;

public class Stopwatch {

  private volatile long startMillis = -1;

  public Stopwatch start() {
    startMillis = System.currentTimeMillis();
    return this;
  }

  public Stopwatch startIfNotStarted() {
    if (startMillis < 0) {
      start();
    }
    return this;
  }

  public long elapsed() {
    return elapsedOr(0);
  }

  public long elapsedOr(long defaultMillis) {
    return startMillis >= 0 ? System.currentTimeMillis() - startMillis : defaultMillis;
  }

}
