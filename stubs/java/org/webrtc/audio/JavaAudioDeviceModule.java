// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of google-webrtc (not served): the builder
// keeps its settings; no native audio is opened.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public final int audioSource;
    public final boolean hardwareAec;
    public final boolean hardwareNs;

    private JavaAudioDeviceModule(Builder b) {
        audioSource = b.audioSource;
        hardwareAec = b.hardwareAec;
        hardwareNs = b.hardwareNs;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * Release does nothing in this stub, unlike google-webrtc, which frees the native audio module
     * here.
     */
    @Override
    public void release() {
    }

    public static class Builder {
        private int audioSource = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private boolean hardwareAec = true;
        private boolean hardwareNs = true;

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            hardwareAec = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            hardwareNs = use;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
