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
    public final DataRepository store;
    public final String key;

    public SendMessageAction(boolean countInLock, DataRepository repository, String key, Function1 callback) {
        super(1);
        this.countInLock = countInLock;
        this.store = repository;
        this.key = key;
        this.callback = callback;
    }

    public final Object invoke(Object obj) {
        DocumentReference result = (DocumentReference) obj;
        if (this.countInLock) {
            // Only sends where countInLock is set add 1 to messagesSentInLock. The callback and
            // the event record follow either way, and a failed increment does not stop them.
            this.store.deviceRef(this.key).update("messagesSentInLock", FieldValue.increment(1L)).addOnFailureListener(e -> { });
        }
        this.callback.invoke(Boolean.TRUE);
        String message = result.getId();
        this.store.recordEvent("message", message);
        return Unit.INSTANCE;
    }
}
