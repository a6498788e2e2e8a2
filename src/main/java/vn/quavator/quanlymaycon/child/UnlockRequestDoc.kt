package vn.quavator.quanlymaycon.child

import a1.p_2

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
    val requestedAt: p_2? = null
)
