package ru.ok.media;

/**
 * A camera could not be opened or configured (preview size, parameters).
 */
public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }

    public CameraException(Throwable cause) {
        super(cause);
    }
}
