/*
 * Wraps a task so that one mode number, fixed at construction, decides how it runs: with thread
 * priority reset, with exceptions logged, or plainly.
 */
package app.executor;

import android.os.Process;

import android.util.Log;

public final class RunnableWrapper implements Runnable {

    public final int mode;

    public final Runnable runnable;

    public RunnableWrapper(Runnable runnable, int mode) {
        this.mode = mode;
        this.runnable = runnable;
    }

    // 0: run at default thread priority, 1: log failures instead of throwing, otherwise plain run
    @Override
    public final void run() {
        switch( mode ){
            case 0:{
                // The priority stays on the running thread after the task finishes, because it is
                // not restored.
                Process.setThreadPriority( Process.THREAD_PRIORITY_DEFAULT );
                this.runnable.run();
                break;
            }
            case 1:{
                try{
                    this.runnable.run();
                }
                catch( Exception e ){
                    // Only Exception subclasses are caught; Errors still propagate to the caller.
                    Log.e( "Executor", "Background execution failure.", e );
                }
                break;
            }
            default:{
                this.runnable.run();
            }
        }
    }

    @Override
    public String toString(){
        // Only mode 2 forwards to the wrapped task's own text.
        return this.mode != 2 ? super.toString() : this.runnable.toString();
    }

}
