/*
 * Adapts Firestore snapshot callbacks into typed values chosen by an integer kind and passes them
 * to a single handler. The one-argument constructor picks that handler from CallStepHandler by
 * kind, while the LambdaAdapter constructor fixes kind 6, the device document, with the given
 * callback. onEvent casts the snapshot to QuerySnapshot or DocumentSnapshot by kind, so the kind
 * must match what the listener is registered on. The error argument is not read, and a null
 * snapshot yields an empty list or null.
 */
package app.monitor

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import vn.quavator.quanlymaycon.child.AppLockDoc
import vn.quavator.quanlymaycon.child.CallDoc
import vn.quavator.quanlymaycon.child.DeviceDoc
import vn.quavator.quanlymaycon.child.IceCandidateDoc
import vn.quavator.quanlymaycon.child.MessageDoc
import vn.quavator.quanlymaycon.child.ScheduleDoc
import vn.quavator.quanlymaycon.child.UnlockRequestDoc

internal class SnapshotListener<T> private constructor(
    private val kind: Int,
    private val onChange: (Any?) -> Any?,
) : EventListener<T> {

    constructor(kind: Int) : this(kind, handlerFor(kind))

    constructor(onChange: app.sync.LambdaAdapter) : this(
        kind = 6,
        onChange = onChange,
    )

    override fun onEvent(snapshot: T?, error: FirebaseFirestoreException?) {
        when (kind) {
            // Emits document id paired with AppLockDoc, dropping documents that do not map.
            0 -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { doc ->
                    doc.toObject(AppLockDoc::class.java)?.let { doc.id to it }
                }.orEmpty())
            1 -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { doc ->
                    try {
                        // Fields are read one at a time: a missing from or candidate becomes an
                        // empty string, while sdpMid and sdpMLineIndex may stay null.
                        IceCandidateDoc(
                            from = (doc.getString("from")).orEmpty(),
                            candidate = doc.getString("candidate").orEmpty(),
                            sdpMid = doc.getString("sdpMid"),
                            sdpMLineIndex = doc.getLong("sdpMLineIndex"),
                            createdAt = doc.getTimestamp("createdAt"),
                        )
                    } catch (e: Exception) {
                        // A read failure drops only this candidate, not the whole batch.
                        null
                    }?.let { doc.id to it }
                }.orEmpty())
            2 -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { doc ->
                    CallDoc.fromSnapshot(doc)?.let { doc.id to it }
                }.orEmpty())
            // Sorted oldest first, then trimmed to the newest 20; with 25 requests, the 6th to the
            // 25th remain, still oldest first.
            3 -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { doc ->
                    doc.toObject(UnlockRequestDoc::class.java)?.copy(id = doc.id)
                }
                ?.sortedBy(UnlockRequestDoc::requestedAtMs)
                ?.takeLast(20)
                .orEmpty())
            // A single call document; a missing or unmappable document reaches the handler as
            // null.
            4 -> onChange((snapshot as DocumentSnapshot?)?.let { CallDoc.fromSnapshot(it) })
            5 -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { doc ->
                    doc.toObject(MessageDoc::class.java)?.copy(id = doc.id)
                }
                ?.sortedBy(MessageDoc::sentAtMs)
                ?.takeLast(20)
                .orEmpty())
            // Maps the device document, which may be null if it is absent.
            6 -> onChange((snapshot as DocumentSnapshot?)?.toObject(DeviceDoc::class.java))
            else -> onChange((snapshot as QuerySnapshot?)?.documents
                ?.mapNotNull { it.toObject(ScheduleDoc::class.java) }
                .orEmpty())
        }
    }

    private companion object {
        /**
         * Kinds not listed, including 6, get appLocksHandler; kind 6 instances are built through
         * the LambdaAdapter constructor, which supplies its own callback.
         */
        fun handlerFor(kind: Int): (Any?) -> Any? = when (kind) {
            0 -> CallStepHandler.appLocksHandler
            1 -> CallStepHandler.iceCandidateHandler
            2 -> CallStepHandler.incomingCallHandler
            3 -> CallStepHandler.unlockRequestHandler
            4 -> CallStepHandler.callDocHandler
            5 -> CallStepHandler.messageListHandler
            7 -> CallStepHandler.schedulesHandler
            else -> CallStepHandler.appLocksHandler
        }
    }
}
