/*
 * Holds the suspended state of MainActivity.bootstrap between resumes. label tracks the step to
 * continue from, and the other fields keep values across the suspension. Resuming stores the
 * incoming result and calls bootstrap again with this same object.
 */
package app.monitor;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import vn.quavator.quanlymaycon.child.MainActivity;

/**
 * Continuation của hàm suspend MainActivity.bootstrap.
 */
public final class MainActivityContinuation extends ContinuationImpl {
    public MainActivity savedActivity;
    public MainActivity resultActivity;
    public Object result;
    public int label;
    public final MainActivity activity;

    public MainActivityContinuation(MainActivity activity, Continuation completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit keeps the step number in the lower bits while flagging to bootstrap
        // that this call is a resume with this continuation.
        label |= Integer.MIN_VALUE;
        return MainActivity.bootstrap(activity, this);
    }
}
