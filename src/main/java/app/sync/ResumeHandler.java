package app.sync;

import H2.d_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ResumeHandler extends Lambda implements Function1 {

    public final int mode;

    public final d_2 owner;

    public final CancellableWaiter waiter;

    public ResumeHandler( d_2 owner, CancellableWaiter waiter, int i ){
        super( 1 );
        this.mode = i;
        this.owner = owner;
        this.waiter = waiter;
    }

    @Override
    public final Object invoke( Object obj ){
        // Any non-zero mode takes this path. CancellableWaiter passes 1 from a and 0 from e.
        if( this.mode != 0 ){
            // Record the waiter's owner before releasing
            d_2.h.set( this.owner, this.waiter.state );
            this.owner.a( this.waiter.state );
            return Unit.INSTANCE;
        }
        else{
            // The waiter's state is always null, so both paths pass null to owner.a.
            Object state = this.waiter.state;
            this.owner.a( state );
            return Unit.INSTANCE;
        }
    }

}
