package vn.quavator.quanlymaycon.child

import com.google.firebase.Timestamp

/**
 * A request built without a status starts as "pending"; every property defaults, allowing
 * no-argument construction.
 */
data class UnlockRequestDoc(
    val id: String = "",
    val deviceId: String = "",
    val parentId: String = "",
    val type: String = "",
    val appId: String? = null,
    val appName: String? = null,
    val reason: String? = null,
    val status: String = "pending",
    val requestedAt: Timestamp? = null
) {
    // Sort key: requestedAt in epoch ms, 0 while the server time is not set yet.
    val requestedAtMs: Long get() = requestedAt?.toDate()?.time ?: 0L
}
