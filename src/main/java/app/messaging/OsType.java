package app.messaging;

/**
 * Each constant's number is what a() returns, from 0 for unknown upward.
 */
public enum OsType {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int value;

    private OsType(int i) {
        this.value = i;
    }

    public final int a() {
        return this.value;
    }
}
