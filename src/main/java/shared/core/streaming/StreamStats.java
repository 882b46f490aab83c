package shared.core.streaming;

import ru.ok.media.utils.FrameSize;

/** What a running stream reports about its video for quality detection. */
public interface StreamStats {
    /** Frame size now being encoded. */
    FrameSize getCurrentSize();

    /** Largest frame size the camera offers. */
    FrameSize getMaxSize();

    /** Largest frame size the encoder may reach on this device. */
    FrameSize getLimitSize();

    /** Bitrate the encoder currently aims at, bits per second. */
    long getTargetBitrate();
}
