/*
 * Process-wide default socket opener and cipher factory, held in public static volatile fields so
 * a replacement set by one thread is seen by threads reading them later.
 */
package one.transport.core;

import one.transport.cipher.AesCipherFactory;
import one.transport.cipher.CipherFactory;
import one.transport.datagram.SocketOpener;
import one.transport.datagram.UdpSocketOpener;

public final class Providers {

    /**
     * Default {@link SocketOpener}.
     */
    public static volatile SocketOpener socketOpener =
            UdpSocketOpener.INSTANCE;

    /**
     * Default {@link CipherFactory}.
     */
    public static volatile CipherFactory cipherFactory =
            AesCipherFactory.INSTANCE;
}
