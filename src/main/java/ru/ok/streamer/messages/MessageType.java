/*
 * Enumerates three message kinds, each tied to a fixed integer code that getValue returns and
 * fromValue maps back to a constant.
 */
package ru.ok.streamer.messages;

public enum MessageType {
    INPUT_MESSAGE(0),
    CLEAN_MESSAGE(1),
    FINISH_INPUT_MESSAGE(2),
    ;
    final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code other than 0 or 1, including unknown ones, maps to FINISH_INPUT_MESSAGE.
     */
    public static MessageType fromValue(int value) {
        switch (value) {
            case 0:
                return INPUT_MESSAGE;
            case 1:
                return CLEAN_MESSAGE;
            default:
                return FINISH_INPUT_MESSAGE;
        }
    }
}
