/*
 * A checked exception carrying only a message, so callers must declare it.
 */
package app.util.error;

public class StateException extends Exception {
  public StateException(String message) {
    super(message);
  }
}
