/*
 * Adds the epoch and priority fields that ExtendedPacket writes ahead of the data-packet fields.
 */
package one.transport.core.packet;

public class ExtendedBase extends DataPacket {
    public int epoch;

    public byte priority;
}
