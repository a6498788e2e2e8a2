/*
 * Success callback that receives the DocumentReference of a newly written message. When
 * countInLock is set, it bumps messagesSentInLock on the device document. It then reports true to
 * the caller's callback and records a "message" event with the new document's id.
 */
package app.monitor;

import app.data.DataRepository;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SendMessageAction extends Lambda implements Function1 {
    public final boolean countInLock;
    public final Function1 callback;
    public final DataRepository repository;
    public final String deviceId;

    public SendMessageAction(boolean countInLock, DataRepository repository, String deviceId, Function1 callback) {
        super(1);
        this.countInLock = countInLock;
        this.repository = repository;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    public final Object invoke(Object reference) {
        DocumentReference messageRef = (DocumentReference) reference;
        if (this.countInLock) {
            // FieldValue.increment adds 1 on the server, so concurrent senders do not overwrite
            // each other. A failed update is ignored and does not affect the callback.
            this.repository.deviceRef(this.deviceId).update("messagesSentInLock", FieldValue.increment(1L)).addOnFailureListener(e -> { });
        }
        // Runs right after the counter update is started, without waiting for it to finish.
        this.callback.invoke(Boolean.TRUE);
        this.repository.recordEvent("message", messageRef.getId());
        return Unit.INSTANCE;
    }
}
