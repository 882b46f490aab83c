/*
 * Defers reads and closing until another party supplies the real InputStream by completing the
 * public result promise. On the first read, getStream waits for that promise for up to timeout,
 * through a blocking view built over it, and keeps the stream in current, so later reads go
 * straight to it. A failed promise surfaces as an IOException, a timeout as IOException "timeout",
 * and an interrupt as InterruptedIOException. close never blocks: it registers a listener on the
 * executor that closes the inner stream once the promise succeeds.
 */
package one.transport.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Executor;
import one.transport.concurrent.BlockingFuture;
import one.transport.concurrent.DefaultPromise;
import one.transport.concurrent.Futures;
import one.transport.concurrent.Listener;
import one.transport.concurrent.Promise;
import one.transport.util.Result;

/**
 * Provides a blocking input stream implementation that waits for an inner stream
 * to be bound.
 * 
 */
public class BlockingInputStream extends InputStream {
    /**
     * Reads and close both depend on this promise; until it completes, each read waits up to
     * timeout and then throws.
     */
    public final Promise<InputStream> result = DefaultPromise.create();
    
    private final Executor executor;
    private final BlockingFuture<InputStream> future;
    private final long timeout;
    
    private InputStream current;
    
    /**
     * Creates a new BlockingInputStream instance.
     * 
     * @param executor the executor to use
     * @param timeout the wait timeout
     */
    public BlockingInputStream(Executor executor, long timeout) {
        this.executor = executor;
        this.future = Futures.toBlocking(result, executor);
        this.timeout = timeout;
    }

    @Override
    public int read() throws IOException {
        return getStream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return getStream().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        future.addListener(new StreamCloser(), executor);
    }
    
    /**
     * Errors are never cached: current stays null after a failure or timeout, so the next read
     * calls awaitResult again.
     */
    private InputStream getStream() throws IOException {
        if (current == null) {
            Result<InputStream> result;
            
            try {
                result = future.awaitResult(timeout);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            
            // A null result is treated as the wait running out before the promise completed.
            if (result == null) {
                throw new IOException("timeout");
            }
            
            if (result.isFailure()) {
                Throwable e = result.getError();
                
                // An IOException is rethrown as it is, and any other error is wrapped, so callers
                // of read only see IOException.
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
            
            current = result.get();
        }
        
        return current;
    }
    
    /**
     * A failed promise leaves nothing to close, and errors from closing are dropped because no
     * caller is waiting on them.
     */
    private static class StreamCloser implements Listener<InputStream>{
        
        @Override
        public void onComplete(Result<InputStream> result) {
            if (result.isSuccess()) {
                try {
                    result.get().close();
                } catch (IOException e) {
                    // ignore;
                }
            }
        }
        
    }
}
