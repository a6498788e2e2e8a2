/*
 * Callback that takes the DocumentReference of a newly created unlock request and logs it through
 * DataRepository.recordEvent.
 */
package app.monitor;

import app.data.DataRepository;

import com.google.firebase.firestore.DocumentReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UnlockRequestHandler extends Lambda implements Function1 {
    public final int variant;
    public final DataRepository store;

    /**
     * super(1) declares the arity Function1 expects. variant only picks a switch branch in invoke.
     */
    public UnlockRequestHandler(DataRepository store, int variant) {
        super(1);
        this.variant = variant;
        this.store = store;
    }

    /**
     * Every variant takes the same path. The new request's document id is recorded as an
     * "unlock_request" event.
     */
    public final Object invoke(Object ref) {
        switch (variant) {
            case 0: {
                // The argument is cast unchecked, so anything other than a DocumentReference
                // throws ClassCastException.
                DocumentReference reference = (DocumentReference) ref;
                String requestId = reference.getId();
                this.store.recordEvent("unlock_request", requestId);
                // Returns Unit because Function1 must return an object.
                return Unit.INSTANCE;
            }
            default: {
                DocumentReference reference = (DocumentReference) ref;
                String requestId = reference.getId();
                this.store.recordEvent("unlock_request", requestId);
                return Unit.INSTANCE;
            }
        }
    }
}
