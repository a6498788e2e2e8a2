package app.messaging;

/**
 * Each constant's number is what getNumber() returns, from 0 for unknown upward.
 */
public enum MessageType {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    public final int value;

    private MessageType(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return this.value;
    }
}
