package app.messaging;

/**
 * Each constant's number is what getNumber() returns, from 0 for unknown upward.
 */
public enum OsType {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int value;

    private OsType(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return this.value;
    }
}
