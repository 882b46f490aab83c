/*
 * A text sink that reports whether writing is enabled.
 */
package app.util;

public interface Logger {

  void write(String text);

  boolean isEnabled();

}
