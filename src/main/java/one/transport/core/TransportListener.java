/*
 * Callbacks for errors, statistics snapshots, signal packets, reset responses and send window
 * reads.
 */
package one.transport.core;

import one.transport.core.util.SendWindow;

public interface TransportListener {

	void onError(Throwable ex);

	void onStats(TransferStats stats);

	void onPacket(Signal packet);

	void onResponse(Reset response);

	void onRead(SendWindow data);

}
