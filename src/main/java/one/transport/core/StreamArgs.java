/*
 * Immutable per-stream settings, built through Builder and compared by value. StreamChannel reads
 * outputQueueSize as its cap on unacknowledged packets and streamMixerVersion to choose its
 * scheduler.
 */
package one.transport.core;

public final class StreamArgs {

    public final int outputQueueSize;
    public final boolean redEmitting;
    public final boolean redReceiving;
    public final int streamMixerVersion;

    private StreamArgs(Builder builder) {
        this.outputQueueSize = builder.outputQueueSize;
        this.redEmitting = builder.redEmitting;
        this.redReceiving = builder.redReceiving;
        this.streamMixerVersion = builder.streamMixerVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StreamArgs other = (StreamArgs) o;

        if (outputQueueSize != other.outputQueueSize) {
            return false;
        }
        if (redEmitting != other.redEmitting) {
            return false;
        }
        if (redReceiving != other.redReceiving) {
            return false;
        }
        if (streamMixerVersion != other.streamMixerVersion) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Multiply-by-31 hash over the same four fields that equals compares. With the builder
        // defaults (500, true, true, 2) it gives 31*500+1=15501, then 480532, then 14896494.
        int result = outputQueueSize;
        result = 31 * result + (redEmitting ? 1 : 0);
        result = 31 * result + (redReceiving ? 1 : 0);
        result = 31 * result + streamMixerVersion;
        return result;
    }

    @Override
    public String toString() {
        return "Args{" +
                "outputQueueSize=" + outputQueueSize +
                ", redEmitting=" + redEmitting +
                ", redReceiving=" + redReceiving +
                ", streamMixerVersion=" + streamMixerVersion +
                '}';
    }

    public static class Builder {
        /**
         * Defaults: 500 queued packets, both red flags on, and mixer version 2, which
         * StreamChannel maps to its credit scheduler.
         */
        private int outputQueueSize = 500;
        private boolean redEmitting = true;
        private boolean redReceiving = true;
        private int streamMixerVersion = 2;

        /**
         * Copies the builder's current primitive values, so later builder changes do not reach the
         * built instance.
         */
        public StreamArgs build() {
            return new StreamArgs(this);
        }
    }

}
