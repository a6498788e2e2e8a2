package vn.quavator.quanlymaycon.child

import a1.p_2

/**
 * Every property has a default, so a no-argument constructor exists; attachment fields stay null
 * for plain text messages.
 */
data class MessageDoc(
    val id: String = "",
    val deviceId: String = "",
    val parentId: String = "",
    val content: String = "",
    val sentAt: p_2? = null,
    val readAt: p_2? = null,
    val readBy: String? = null,
    val attachmentType: String? = null,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null,
    val attachmentSize: Long? = null
)
