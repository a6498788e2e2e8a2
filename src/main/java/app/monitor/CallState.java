/*
 * IDLE also means that there is no call, and CallPeerObserver checks for it.
 */
package app.monitor;

/** Call states; CallActivity and LockActivity branch on the ordinal, so the order is fixed. */
public enum CallState {
    IDLE,
    OUTGOING,
    INCOMING,
    IN_CALL
}
