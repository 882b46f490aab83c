/*
 * Optional socket settings; UdpSocketOpener applies only values above zero, so the default -1
 * leaves a setting unchanged.
 */
package one.transport.datagram;

public class SocketConfig {

    public int timeout = -1;

    public int sendBufferSize = -1;

    public int receiveBufferSize = -1;

}
