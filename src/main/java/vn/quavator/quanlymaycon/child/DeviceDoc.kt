package vn.quavator.quanlymaycon.child

// Every property has a default, so a no-arg constructor is generated.

data class DeviceDoc(
    val parentId: String? = null,
    val status: String = "unpaired",
    val pairingCode: String? = null,
    val childName: String? = null,
    val locked: Boolean = false,
    val blockInstalls: Boolean = false,
    val online: Boolean = false,
    val subscriptionStatus: String? = null,
    val subscriptionExpiresAt: Long? = null,
    val autoRelockMinutes: Long? = null,
    val allowMsgLocked: Boolean = true,
    val allowCallLocked: Boolean = true,
    val unlockedUntilMs: Long = 0,
    val lockedUntilMs: Long = 0,
    val lockSessionId: String? = null,
    val messagesSentInLock: Long = 0
)
