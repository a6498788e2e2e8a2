/*
 * The main screen shows one toast text for each result, and FAILED also covers any result it does
 * not list.
 */
package app.monitor;

/**
 * Outcome of a message from the child to the parent: sent, failed, no network, the one message of
 * this lock session already used, or messages turned off by the parent while locked.
 */
public enum MessageSendResult {
    SENT,
    FAILED,
    NO_NETWORK,
    QUOTA_USED,
    MSG_DISABLED
}
