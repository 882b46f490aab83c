/*
 * Narrows close so that it declares no IOException, so callers need no catch block.
 */
package one.transport.core;

import java.io.Closeable;

public interface ManagedResource extends Closeable {

	@Override
	void close();
}
