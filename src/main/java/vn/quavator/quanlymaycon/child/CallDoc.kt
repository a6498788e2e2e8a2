/*
 * A plain data class for one call document. Only the caller fields, type and status are non-null,
 * and type defaults to audio. The callee, the SDPs, the end data and all timestamps may be null.
 * fromSnapshot leaves all parsing to CallDocParser.
 */
package vn.quavator.quanlymaycon.child

import app.monitor.CallDocParser
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

/**
 * One families/{familyId}/calls/{callId} document. offerSdp and answerSdp are the sdp fields of the
 * offer and answer maps.
 */
data class CallDoc(
    val callerUid: String = "",
    val callerRole: String = "",
    val callerName: String = "",
    val calleeDeviceId: String? = null,
    val calleeUid: String? = null,
    val type: String = "audio",
    val status: String = "",
    val offerSdp: String? = null,
    val answerSdp: String? = null,
    val endReason: String? = null,
    val acceptedBy: String? = null,
    val createdAt: Timestamp? = null,
    val answeredAt: Timestamp? = null,
    val endedAt: Timestamp? = null,
    val durationSec: Long? = null
) {
    companion object {
        /** Null when the document cannot be read. */
        @JvmStatic
        fun fromSnapshot(snap: DocumentSnapshot): CallDoc? = CallDocParser.parseCallDoc(snap)
    }
}
