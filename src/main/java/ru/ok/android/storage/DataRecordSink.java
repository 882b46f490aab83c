/*
 * Streams protocol headers to a file through a buffered data stream, with each header written by
 * its own writeTo and the buffer flushed on drain. A failure to open the file or to write a header
 * disables the sink, so later headers are dropped. A failed flush is ignored and leaves the stream
 * open.
 */
package ru.ok.android.storage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import one.transport.core.ProtocolConstants;
import one.transport.queue.Drainer;

class DataRecordSink implements Drainer<ProtocolConstants.Header>
{
	private DataOutputStream out;

	public DataRecordSink(File dataRecordsFile)
	{
		try
		{
			this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataRecordsFile)));
		}
		catch (FileNotFoundException e)
		{
			this.out = null;
		}
	}

	@Override
	public void consume(ProtocolConstants.Header header)
	{
		if (out == null) return;  // file creation failed
		try
		{
			header.writeTo(out);
		}
		catch (IOException e)
		{
			try
			{
				out.close();
			}
			catch (IOException ex)
			{
				// IGNORE
			}
			out = null;  // disable the sink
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
			// IGNORE
		}
	}
}
