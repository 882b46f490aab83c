/*
 * Supplies a key reference asynchronously, as the Listenable from get.
 */
package one.transport.core;

import one.transport.concurrent.Listenable;
import one.transport.keyexchange.KeyReference;

public interface ConnectionSource {

    Listenable<KeyReference> get();

}
