package app.messaging;

/**
 * Each constant's number is what getNumber(); returns, from 0 for unknown upward.
 */
public enum EventType {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    public final int value;

    private EventType(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return this.value;
    }
}
