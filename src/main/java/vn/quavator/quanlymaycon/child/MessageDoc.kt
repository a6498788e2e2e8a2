package vn.quavator.quanlymaycon.child

import com.google.firebase.Timestamp

/**
 * Every property has a default, so a no-argument constructor exists; attachment fields stay null
 * for plain text messages.
 */
data class MessageDoc(
    val id: String = "",
    val deviceId: String = "",
    val parentId: String = "",
    val content: String = "",
    val sentAt: Timestamp? = null,
    val readAt: Timestamp? = null,
    val readBy: String? = null,
    val attachmentType: String? = null,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null,
    val attachmentSize: Long? = null
) {
    // Sort key: sentAt in epoch ms, 0 while the server time is not set yet.
    val sentAtMs: Long get() = sentAt?.toDate()?.time ?: 0L
}
