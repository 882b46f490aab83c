/*
 * Gives callers a Listenable KeyReference, which may complete later rather than at the call.
 */
package one.transport.core;

import one.transport.concurrent.Listenable;
import one.transport.keyexchange.KeyReference;

interface StreamSource {
    Listenable<KeyReference> stream();
}
