/*
 * Decodes Speex packets into 16 kHz mono samples and hands them to a CodecListener. A caller fills
 * the buffer returned by getBuffer, then calls awaitFrame with the byte count and timestamp.
 * awaitFrame runs the native decoder into a reused output buffer and reports the format once,
 * before the first decoded frame. It also keeps a playback clock built from a base timestamp plus
 * the samples decoded. stop frees the native decoder, and finalize calls stop.
 */
package ru.ok.media.audio;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.util.Stopwatch;
import ru.ok.media.utils.VideoCodec;

public class SpeexDecoder implements VideoCodec
{
    private static final String logTag;

    private Stopwatch timer;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    /**
     * Native decoder pointer; 0 once stop has run.
     */
    private long nativeHandle;
    private boolean formatPending;
    private CodecListener listener;
    private long baseTimestampMs;
    private long samplesDecoded;

    static {

                    System.loadLibrary( "native_tools");
        logTag = SpeexDecoder.class.getName();
    }
    
    public SpeexDecoder()
    {
        // 16000 bytes holds up to 8000 two-byte samples from one decode call.
        outputBuffer = ByteBuffer.allocateDirect( 16000);
        baseTimestampMs = Long.MIN_VALUE;
        samplesDecoded = 0;
        timer = new Stopwatch();
        formatPending = true;

        createDecoder();
    }

    @Override
    public void setListener( CodecListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void queueBuffer( ByteBuffer buffer)
    {
    }

    @Override
    public ByteBuffer getBuffer( int length)
    {
        // The buffer is reused while it is large enough, so it may be bigger than length;
        // awaitFrame passes length to the decoder so only the filled bytes are read.
        if( inputBuffer == null || inputBuffer.capacity() < length)
        {
            inputBuffer = ByteBuffer.allocateDirect( length);
        }

        ((Buffer) inputBuffer).clear();

        return inputBuffer;
    }

    @Override
    public boolean awaitFrame( int length, long timestamp)
    {
        // The clock restarts on the first frame, or when a timestamp is more than 5000 ms from the
        // computed position. Example: base 10000 after 16000 samples gives a position of 11000, so
        // a timestamp of 17000 is 6000 ms off and resets the clock.
        if( baseTimestampMs == Long.MIN_VALUE || Math.abs( getPlaybackPositionMs() - timestamp) > 5_000)
        {
            resetTiming( timestamp);
        }

        ((Buffer) outputBuffer).clear();

        int decoded = decodeData( nativeHandle, inputBuffer, length, outputBuffer);
        if( decoded > 0)
        {
            // The format is sent once, before the first frame. formatPending stays true until a
            // listener receives it, so a listener set later still gets it.
            if( formatPending && listener != null)
            {
                MediaFormat format = new MediaFormat();

                format.setInteger( MediaFormat.KEY_SAMPLE_RATE, 16000);
                format.setInteger( MediaFormat.KEY_CHANNEL_COUNT, 1);
                listener.onFormatChanged( format);

                formatPending = false;
            }

            samplesDecoded += decoded;

            ((Buffer) outputBuffer).position( 0);
            ((Buffer) outputBuffer).limit( decoded * 2);

            if( listener != null)
            {
                listener.onFrame( outputBuffer);
            }
        }
        else if( decoded < 0)
        {
            Log.w( logTag, "Failed to decode, size=" + length);
        }

        // Always returns false.
        return false;
    }

    private long getPlaybackPositionMs()
    {
        // Example: base 1000 with 32000 samples gives 1000 + 32000*1000/16000 = 3000 ms.
        return baseTimestampMs + samplesDecoded * 1000 / 16000;
    }

    private void resetTiming( long timestamp)
    {
        baseTimestampMs = timestamp;
        samplesDecoded = 0;
        timer.start();
    }

    private void createDecoder()
    {
        nativeHandle = createNativeDecoder( 16000);
    }

    @Override
    public void stop()
    {
        if( nativeHandle != 0)
        {
            closeHandle( nativeHandle);
        }
        // Zeroing the handle makes a second stop, such as the one from finalize, skip closeHandle.
        nativeHandle = 0;
    }

    private native void closeHandle( long handle);
    private native long createNativeDecoder( int sampleRate);
    private native int decodeData( long handle, ByteBuffer encodedData, int encodedSize, ByteBuffer decodedData);

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        stop();
    }
}
