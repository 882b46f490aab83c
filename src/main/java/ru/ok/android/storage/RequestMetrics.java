/*
 * Records a request's timeline as bytes: each event is a System.nanoTime long followed by a
 * one-byte kind code. Chunk events then add a varint size, and result events add a boolean.
 * bytesSupplier is a single static queue shared by every caller, which completed metrics are
 * offered to.
 */
package ru.ok.android.storage;

import one.transport.util.ChunkedDataOutput;
import one.transport.queue.Channel2;
import one.transport.queue.StripedBuffer;

/**
 * Statistics with timings, can be converted to queue event directly
 */
public class RequestMetrics extends ChunkedDataOutput
{
	private static final int GROW = 0;

	private static final int CHUNK_READ = 2;
	private static final int END = 1;
	private static final int RESULT = 3;

	public static final Channel2<byte []> bytesSupplier = StripedBuffer.create();

	public void grow()
	{
		mark(GROW);
	}

	public void markEnd()
	{
		mark(END);
	}

	public void startChunk(int chunkSize)
	{
		mark(CHUNK_READ);
		writeVarInt(chunkSize);
	}

	public void markResult(boolean result)
	{
		mark(RESULT);
		writeBoolean(result);
	}

	private void mark(int kind)
	{
		writeLong(System.nanoTime());
		writeByte(kind);
	}
}
