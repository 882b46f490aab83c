/*
 * Writes each consumed byte array to the file as one record: a 4-byte big-endian length from
 * writeInt, then the bytes, through a buffer that is flushed when the queue reports it is drained.
 * If the file cannot be opened, or a write or flush fails, the stream is closed and dropped, and
 * every later call does nothing.
 */
package ru.ok.android.storage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import one.transport.queue.Drainer;

public class ByteArrayFileSink implements Drainer<byte []>
{
	private DataOutputStream out;

	ByteArrayFileSink(File file)
	{
		try
		{
			this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		}
		catch (FileNotFoundException e)
		{
			this.out = null;
		}
	}

	@Override
	public void consume(byte[] bytes)
	{
		if (out == null) return;  // file creation failed
		try
		{
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		catch (IOException e)
		{
			closeQuietly();
		}
	}

	@Override
	public void onDrained()
	{
		if (out == null) return;  // file creation failed
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			closeQuietly();
		}
	}

	private void closeQuietly()
	{
		if (null != out)
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{
				// IGNORE
			}
			finally
			{
				out = null;
			}
		}
	}
}
