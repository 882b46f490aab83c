/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package app.util.error;

public class StateRuntimeException extends RuntimeException {
  public StateRuntimeException(String message) {
    super(message);
  }
}
