/*
 * Empty base class with no members; Beacon extends it.
 */
package one.transport.core.packet;

public class PacketBase {
}
