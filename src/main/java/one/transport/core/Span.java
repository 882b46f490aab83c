/*
 * Holds a start and end position, both -1 until set.
 */
package one.transport.core;

public class Span {
  int start = -1;
  int end = -1;
}
