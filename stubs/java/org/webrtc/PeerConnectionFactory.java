// Stand-in for org.webrtc.PeerConnectionFactory of google-webrtc (not served): keeps the settings
// it was built with and creates stand-in PeerConnections that share one signaling thread.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile InitializationOptions initialized;

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context context, boolean tracer) {
            applicationContext = context;
            enableInternalTracer = tracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context context;
            private boolean tracer;

            private Builder(Context context) {
                this.context = context;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                tracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context, tracer);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static void initialize(InitializationOptions options) {
        // This stub only stores the options, unlike google-webrtc, whose initialize loads and sets
        // up its native library.
        initialized = options;
    }

    /**
     * Native handle of the factory's audio processing module; the stand-in has no native part, so
     * there is none (0).
     */
    public static long nativeGetAudioProcessingFactory() {
        return 0;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }

    public final Options options;
    public final VideoEncoderFactory encoderFactory;
    public final VideoDecoderFactory decoderFactory;
    private final AudioDeviceModule audioDeviceModule;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;
    private boolean disposed;

    private PeerConnectionFactory(Builder b) {
        options = b.options != null ? b.options : new Options();
        encoderFactory = b.encoderFactory;
        decoderFactory = b.decoderFactory;
        audioDeviceModule = b.audioDeviceModule;
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    /**
     * The ICE server list is ignored in this stub, unlike google-webrtc, which builds the
     * connection's configuration from it.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("disposed");
        }
        return new PeerConnection(observer, signalingThread);
    }

    /**
     * The constraints are ignored in this stub, unlike google-webrtc, which applies them to the
     * new audio source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored in this stub, unlike google-webrtc, whose track takes its audio from
     * that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
        }
        signalingThread.shutdown();
    }
}
