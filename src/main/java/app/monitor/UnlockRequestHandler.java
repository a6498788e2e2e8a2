package app.monitor;

import data.DataRepository;

public final class UnlockRequestHandler extends s2.i_2 implements r2.l_2 {
    public final int variant;
    public final DataRepository store;

    public UnlockRequestHandler(DataRepository store, int variant) {
        super(1);
        this.variant = variant;
        this.store = store;
    }

    /**
     * Every variant takes the same path. The result's message is recorded as an "unlock_request"
     * event, and 12 is passed through to recordEvent unchanged.
     */
    public final Object invoke(Object obj) {
        switch (variant) {
            case 0: {
                q1.h result = (q1.h) obj;
                String message = result.f();
                DataRepository.recordEvent(this.store, "unlock_request", message, null, 12);
                return f2.i_2.a;
            }
            default: {
                q1.h result = (q1.h) obj;
                String message = result.f();
                DataRepository.recordEvent(this.store, "unlock_request", message, null, 12);
                return f2.i_2.a;
            }
        }
    }
}
