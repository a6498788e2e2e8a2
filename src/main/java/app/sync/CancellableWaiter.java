package app.sync;

import D2.w_2;
import H2.d_2;
import H2.k_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import z2.F0_2;
import z2.l_2;
import z2.z_2;

/**
 * Passes most calls straight to the wrapped continuation. Only a and e also update the owner.
 */
public final class CancellableWaiter implements z2.k_2, F0_2 {

    public final l_2 continuation;

    public final d_2 owner;

    public final Object state;

    public CancellableWaiter( d_2 owner, l_2 waiterC ){
        super();
        this.owner = owner;
        this.continuation = waiterC;
        // state is always null, so every d_2.h.set and owner.a call made from here passes null.
        this.state = null;
    }

    @Override
    public final w_2 a( LambdaAdapter cause ){
        ResumeHandler handler = new ResumeHandler( this.owner, this, 1 );
        w_2 token = this.continuation.E( handler, Unit.INSTANCE );
        // The owner is recorded only when the continuation returns a token; a null token leaves
        // d_2.h as it was.
        if( token != null ){
            d_2.h.set( this.owner, this.state );
        }
        return token;
    }

    @Override
    public final void b( k_2 segment, int i ){
        this.continuation.b( segment, i );
    }

    @Override
    public final void c( z_2 parent ){
        this.continuation.c( parent );
    }

    @Override
    public final w_2 d( Throwable cause ){
        return this.continuation.d( cause );
    }

    // The given handler is replaced by one that releases the owner on cancellation
    @Override
    public final void e( Function1 l ){
        d_2.h.set( this.owner, this.state );
        ResumeHandler handler = new ResumeHandler( this.owner, this, 0 );
        this.continuation.e( handler );
    }

    @Override
    public final void f( Object container ){
        this.continuation.f( container );
    }

    @Override
    public final boolean g( Throwable cause ){
        return this.continuation.g( cause );
    }

    @Override
    public final i2.i_2 getContext(){
        // Returns the continuation's field e directly instead of calling a method on it.
        return this.continuation.e;
    }

    @Override
    public final void resumeWith( Object result ){
        this.continuation.resumeWith( result );
    }
}
