package app.sync;

import H2.j_2;
import H2.k_2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SegmentCreatorFunction extends FunctionReferenceImpl implements Function2 {

    /**
     * Shared single instance. Arity 2 matches invoke's id and previous arguments, and the
     * signature string names the referenced createSegment.
     */
    public static final SegmentCreatorFunction SEGMENT_CREATOR_REF = new SegmentCreatorFunction( 2, j_2.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1 );

    @Override
    public final Object invoke( Object obj, Object obj2 ){
        long longValue = ( (Number) obj ).longValue();
        k_2 previous = (k_2) obj2;
        int i = j_2.a;
        // A new k_2 is built on every call with no caching, so repeating an id gives two separate
        // segments.
        return new k_2( longValue, previous, 0 );
    }

    public SegmentCreatorFunction( int arity, Class owner, String name, String signature, int flags ){
        super( arity, owner, name, signature, flags );
    }
}
