package one.transport.core.packet;

import one.transport.core.Ipv4Endpoint;

/**
 * Implemented by ListPacket, BytePacket and ExtendedPacket. Their read methods never fill in
 * sender.
 */
public interface Addressed {
    public long getId();

    Ipv4Endpoint getSender();
}
