package app.monitor;

import data.DataRepository;

public final class SendMessageAction extends s2.i_2 implements r2.l_2 {
    public final boolean countInLock;
    public final r2.l_2 callback;
    public final DataRepository store;
    public final String key;

    public SendMessageAction(boolean countInLock, DataRepository repository, String key, r2.l_2 callback) {
        super(1);
        this.countInLock = countInLock;
        this.store = repository;
        this.key = key;
        this.callback = callback;
    }

    public final Object invoke(Object obj) {
        q1.h result = (q1.h) obj;
        if (this.countInLock) {
            // Only sends where countInLock is set add 1 to messagesSentInLock. The callback and
            // the event record follow either way, and a failed increment does not stop them.
            this.store.document(this.key).h(new q1.n_2(1L), "messagesSentInLock").addOnFailureListener(new A.h(13));
        }
        this.callback.invoke(Boolean.TRUE);
        String message = result.f();
        DataRepository.recordEvent(this.store, "message", message, null, 12);
        return f2.i_2.a;
    }
}
