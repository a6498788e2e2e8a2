/*
 * Keeps all Firestore access of the child device in one place, keyed by the signed-in uid and by
 * the parent id from LockEngine.deviceDoc. Most writers read deviceId once, return silently when
 * nobody is signed in, fire the write without waiting and only log a failure. requestUnlock and
 * sendMessage report back through the returned Task or a callback. loadLockState signs in and
 * fetches or seeds the device document on the IO dispatcher, and syncLockState then puts that
 * result into LockEngine on the main thread.
 */
package app.data

import android.util.Log
import app.monitor.LockEngine
import app.monitor.SendMessageAction
import app.monitor.TamperReportTask
import app.monitor.UnlockRequestHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.quavator.quanlymaycon.child.DeviceDoc

/**
 * Every Firestore read and write of the child device. The child's uid is its device id. Paths:
 * devices/{deviceId}, families/{parentId}/calls, and the collections messages, unlockRequests,
 * childMessages, activityLog, events, pendingApps and pushRequests, whose documents carry deviceId
 * and parentId. Writes do not wait (loadLockState aside); a failed write is logged under "FirestoreRepo".
 */
class DataRepository {
    /**
     * This is the default Firebase app's instance, and every reference below is built from it.
     */
    @JvmField val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    /** The signed-in uid; "" when not signed in. */
    fun currentUid(): String = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()

    /**
     * The value is recomputed on every read, so it follows sign-in and sign-out; methods copy it
     * into a local so that the check and the write use the same id.
     */
    val deviceId: String
        get() = currentUid()

    fun deviceRef(id: String): DocumentReference = firestore.collection("devices").document(id)

    fun getFamilyCallRef(familyId: String): CollectionReference =
        firestore.collection("families").document(familyId).collection("calls")

    /** Empty ids skip the write. */
    fun updateCall(familyId: String, callId: String, fields: Map<String, Any?>) {
        // update() also fails when the call document does not exist yet, and that failure is only
        // logged.
        if (familyId.isEmpty() || callId.isEmpty()) return
        getFamilyCallRef(familyId).document(callId).update(fields).addOnFailureListener { warn("updateCall", it) }
    }

    /** An event of this device ("call", "call-ended", "message", "unlock_request"); atMs defaults to now. */
    @JvmOverloads
    fun recordEvent(type: String, refId: String?, atMs: Long? = null) {
        val id = deviceId
        if (id.isEmpty()) return
        firestore.collection("events").add(
            hashMapOf(
                "deviceId" to id,
                "parentId" to LockEngine.deviceDoc?.parentId,
                "type" to type,
                "refId" to refId,
                "atMs" to (atMs ?: System.currentTimeMillis()),
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).addOnFailureListener { warn("recordEvent", it) }
    }

    /**
     * Adds a pending unlock request ("unlock_device" or "unlock_app") for the parent; null when there
     * is no signed-in, paired device. The caller adds its own result listeners.
     */
    fun requestUnlock(type: String, appId: String?, appName: String?, reason: String?): Task<DocumentReference>? {
        val id = deviceId
        val parentId = LockEngine.deviceDoc?.parentId
        // A blank parent id counts as unpaired, so every stored request names a parent.
        if (id.isEmpty() || parentId.isNullOrBlank()) return null
        val task = firestore.collection("unlockRequests").add(
            hashMapOf(
                "deviceId" to id,
                "parentId" to parentId,
                "type" to type,
                "appId" to appId,
                "appName" to appName,
                "reason" to reason,
                "status" to "pending",
                "requestedAt" to FieldValue.serverTimestamp(),
            )
        )
        // UnlockRequestHandler with kind 0 receives the new document reference, in addition to any
        // listeners the caller adds to the returned task.
        task.addOnSuccessListener { UnlockRequestHandler(this, 0).invoke(it) }
        return task
    }

    /**
     * Sends a message from the child to the parent. callback gets true once it is stored (then
     * SendMessageAction counts it against the lock quota when countInLock), false otherwise.
     */
    fun sendMessage(body: String, doc: DeviceDoc, childName: String, countInLock: Boolean, callback: (Boolean) -> Unit) {
        val id = deviceId
        val parentId = doc.parentId
        if (id.isEmpty() || parentId.isNullOrBlank()) {
            // This returns false at once, before any network work, so the callback may run on the
            // caller's thread.
            callback(false)
            return
        }
        firestore.collection("childMessages").add(
            hashMapOf(
                "deviceId" to id,
                "parentId" to parentId,
                "childName" to childName,
                "content" to body,
                "sentAt" to FieldValue.serverTimestamp(),
            )
        ).addOnSuccessListener { SendMessageAction(countInLock, this, id, callback).invoke(it) }
            .addOnFailureListener {
                warn("sendMessage", it)
                // A failed write always answers false, so the callback gets exactly one answer on
                // every path.
                callback(false)
            }
    }

    fun markMessageRead(messageId: String, readerName: String) {
        if (messageId.isEmpty()) return
        firestore.collection("messages").document(messageId)
            .update(mapOf("readAt" to FieldValue.serverTimestamp(), "readBy" to readerName))
            .addOnFailureListener { warn("markMessageRead", it) }
    }

    /** A diagnostic line, kept in the device log only. */
    fun log(tag: String, text: String) {
        Log.i(tag, text)
    }

    /** An activity-log entry for the parent, in the same form as TamperReportTask's. */
    fun logActivity(action: String, detail: String) {
        val id = deviceId
        val doc = LockEngine.deviceDoc
        val parentId = doc?.parentId
        if (id.isEmpty() || parentId.isNullOrBlank()) return
        // A null or blank child name becomes "Bé", and the same name prefixes the detail: name
        // "An" with detail "x" stores "An: x".
        val name = doc.childName?.takeIf { it.isNotBlank() } ?: "Bé"
        firestore.collection("activityLog").add(
            hashMapOf(
                "deviceId" to id,
                "parentId" to parentId,
                "actor" to "child",
                "actorUid" to id,
                "actorName" to name,
                "actorRole" to "child",
                "action" to action,
                "detail" to "$name: $detail",
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).addOnFailureListener { warn("logActivity", it) }
    }

    /** An alert to the parent: activity-log entry plus push (TamperReportTask), on its own thread. */
    fun sendAlert(kind: String, text: String) {
        val uid = currentUid()
        if (uid.isEmpty()) return
        // Each alert gets a new thread, so the blocking work in TamperReportTask stays off the
        // caller's thread; kind is passed in two argument positions.
        Thread(TamperReportTask(this, uid, kind, text, kind, 0)).start()
    }

    /** A new app waiting for the parent's approval. */
    fun addPendingApp(deviceId: String, deviceName: String, appName: String) {
        // Unlike the other writers, this one takes the device id as a parameter and does not check
        // sign-in.
        firestore.collection("pendingApps").add(
            hashMapOf(
                "deviceId" to deviceId,
                "parentId" to LockEngine.deviceDoc?.parentId,
                "deviceName" to deviceName,
                "appName" to appName,
                "status" to "pending",
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).addOnFailureListener { warn("addPendingApp", it) }
    }

    /** The lock status the device reports ("unlocked" when a lock ends). */
    fun updateLockStatus(status: String) {
        val id = deviceId
        if (id.isEmpty()) return
        // lockStatusAt takes the server's time, not the device clock.
        deviceRef(id).update(mapOf("lockStatus" to status, "lockStatusAt" to FieldValue.serverTimestamp()))
            .addOnFailureListener { warn("updateLockStatus", it) }
    }

    /** Stores the push token on the device document. */
    fun saveToken(token: String) {
        val id = deviceId
        if (id.isEmpty()) return
        // A merge keeps the other fields, and unlike update it also creates the device document
        // when it is missing.
        deviceRef(id).set(mapOf("fcmToken" to token), SetOptions.merge()).addOnFailureListener { warn("saveToken", it) }
    }

    /**
     * Whom parent alerts are pushed to: the parent of this device; "" while unpaired. Before the
     * listeners have loaded the device (a receiver in a fresh process) it is read, so this blocks
     * and runs off the main thread, as TamperReportTask does.
     */
    fun getPushTarget(): String = LockEngine.deviceDoc?.parentId
        ?: runCatching { Tasks.await(deviceRef(deviceId).get()).getString("parentId") }.getOrNull().orEmpty()

    /**
     * Signs in when needed and reads the device document, first giving it a pairing code while the
     * device is unpaired and has none. Null when sign-in or the read fails.
     */
    suspend fun loadLockState(): DeviceDoc? = withContext(Dispatchers.IO) {
        runCatching {
            // Anonymous sign-in gives the uid that then serves as the device id.
            if (currentUid().isEmpty()) Tasks.await(FirebaseAuth.getInstance().signInAnonymously())
            // currentUid() is read again because the sign-in above can change it.
            val ref = deviceRef(currentUid())
            var snapshot = Tasks.await(ref.get())
            // A device that already has a code, or is paired, is left as it is, so a paired device
            // without a code never gets one.
            if (snapshot.getString("pairingCode").isNullOrEmpty() && snapshot.getString("status") != "paired") {
                // The upper bound of nextInt is exclusive, so the code always has six digits, from
                // 100000 to 999999.
                val code = Random.nextInt(100000, 1000000).toString()
                Tasks.await(ref.set(mapOf("status" to "unpaired", "pairingCode" to code), SetOptions.merge()))
                // The document is read back so that the returned DeviceDoc carries the new code
                // and status.
                snapshot = Tasks.await(ref.get())
            }
            snapshot.toObject(DeviceDoc::class.java)
        }.onFailure { warn("loadLockState", it) }.getOrNull()
    }

    /** Hands a loaded device document to LockEngine and applies the lock, on the main thread. */
    suspend fun syncLockState(doc: DeviceDoc?) {
        withContext(Dispatchers.Main) {
            // A null doc keeps the DeviceDoc that LockEngine already holds, but refreshState still
            // runs.
            if (doc != null) LockEngine.deviceDoc = doc
            LockEngine.refreshState()
        }
    }

    private fun warn(what: String, e: Throwable) {
        // Only the exception message is logged, not its stack trace.
        Log.w(TAG, "$what failed: ${e.message}")
    }

    private companion object {
        const val TAG = "FirestoreRepo"
    }
}
