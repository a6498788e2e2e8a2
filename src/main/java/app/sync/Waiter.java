/*
 * Contract: complete with an owner, or attempt acquisition for a continuation.
 */
package app.sync;

public interface Waiter {

    void complete( Object owner );

    Object tryAcquire( kotlin.coroutines.jvm.internal.ContinuationImpl continuation );

}
