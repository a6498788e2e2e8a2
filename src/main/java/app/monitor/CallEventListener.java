package app.monitor;

/** Nhận sự kiện trạng thái cuộc gọi và thông báo ngắn. */
public interface CallEventListener {
    /**
     * Each state change comes with a reason string.
     */
    void onStateChanged(CallState state, String reason);

    /**
     * Notices are separate from state changes.
     */
    void onNotice(String message);
}
