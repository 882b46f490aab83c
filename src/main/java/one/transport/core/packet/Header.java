/*
 * Holds a count and the request and response flags that RequestPacket encodes.
 */
package one.transport.core.packet;

public class Header {
    public int count;

    public boolean request;

    public boolean response;
}
