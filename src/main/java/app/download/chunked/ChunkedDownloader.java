/*
 * Downloads one file into a RandomAccessFile over several non-blocking connections driven by one
 * Selector, where each key's attachment is its worker. One worker connects first; once a read
 * gives it a session, connectionCount - 1 more workers open and receive that session when they
 * finish connecting. The loop ends when a worker reports finished, then every worker and the
 * selector are closed.
 */
package app.download.chunked;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * transfers a file using several connections
 */
public class ChunkedDownloader {

	/**
	 * Thread.interrupted clears the flag, so the interrupt is reported once.
	 */
	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * transfer a file in chunks; more connections are opened once the first one has a session
	 */
	public static void download(Uri fileUri, RandomAccessFile destFile,
			String cookie, int connectionCount, ProgressListener progressListener)
			throws IOException, InterruptedException, DownloadException {
		List<ChunkWorker> workers = new ArrayList<>();
		ChunkSession session = null;
		Selector selector = null;
		try {
			selector = Selector.open();
			ChunkWorker worker = new ChunkWorker(selector, fileUri, destFile,
					cookie, workers.size());
			workers.add(worker);
			worker.connect();
			outer: while (true) {
				// select also returns early when the thread is interrupted, which is why zero
				// ready keys still checks the flag.
				if (selector.select() == 0) {
					checkInterrupted();
					continue;
				}
				checkInterrupted();
				for (Iterator<SelectionKey> it = selector.selectedKeys()
						.iterator(); it.hasNext();) {
					SelectionKey key = it.next();
					// The selector never clears its selected set, so a key left in it would be
					// handled again.
					it.remove();
					ChunkWorker keyWorker = (ChunkWorker) key.attachment();
					if (key.isConnectable()
							&& keyWorker.state == ChunkWorker.ConnectionState.WAITING_FOR_CONNECT) {
						// The first worker gets null here; later workers get the session found by
						// an earlier read.
						keyWorker.session = session;
						keyWorker.finishConnect();
					} else {
						try {
							if (key.isWritable()) {
								keyWorker.write();
							}
							if (key.isReadable()) {
								keyWorker.read();
								// Only the first read yielding a session spawns extra workers,
								// since session is non-null afterwards.
								if (keyWorker.session != null && session == null) {
									// get the full session and create more workers
									session = keyWorker.session;
									for (int i = 0; i < connectionCount - 1; i++) {
										ChunkWorker extraWorker = new ChunkWorker(selector,
												fileUri, destFile, cookie,
												workers.size());
										workers.add(extraWorker);
										extraWorker.connect();
									}
								}
								if (keyWorker.isFinished()) {
									break outer;
								}
							}
						} catch (Throwable e) {
							// The failing worker is closed before rethrowing; the finally block
							// closes all workers anyway.
							keyWorker.close();
							throw e;
						}
					}
					if (session != null) {
						// For example, 250 bytes transferred of a 1000-byte file reports 0.25.
						progressListener.onProgress((float)session.getTransferred()/destFile.length());
					}
				}
			}
		} finally {
			try {
				for (ChunkWorker w : workers) {
					w.close();
				}
			} finally {
				// Null when Selector.open itself failed.
				if (selector != null) {
					selector.close();
				}
			}
		}

		if (session != null) {
			progressListener.onProgress((float)session.getTransferred()/destFile.length());
		}
	}

	/**
	 * interface for file progress listener
	 */
	public interface ProgressListener {
		public void onProgress(float done);
	}
}
