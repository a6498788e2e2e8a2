/*
 * Holds one WebRTC ICE candidate; sdpMid, sdpMLineIndex and createdAt may stay null.
 */
package vn.quavator.quanlymaycon.child

import com.google.firebase.Timestamp

data class IceCandidateDoc(
    val from: String = "",
    val candidate: String = "",
    val sdpMid: String? = null,
    val sdpMLineIndex: Long? = null,
    val createdAt: Timestamp? = null
) {
    companion object
}
