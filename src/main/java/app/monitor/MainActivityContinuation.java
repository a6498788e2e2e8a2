package app.monitor;

import vn.quavator.quanlymaycon.child.MainActivity;

/**
 * Continuation của hàm suspend MainActivity.bootstrap.
 */
public final class MainActivityContinuation extends k2.c_2 {
    public MainActivity savedActivity;
    public MainActivity resultActivity;
    public Object result;
    public int label;
    public final MainActivity activity;

    public MainActivityContinuation(MainActivity activity, i2.d_2 completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks a resume, so bootstrap reuses this continuation
        // instead of creating a new one.
        label |= Integer.MIN_VALUE;
        return MainActivity.bootstrap(activity, this);
    }
}
