package app.sync;

import H2.j_2;
import H2.k_2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SegmentCreator extends FunctionReferenceImpl implements Function2 {

    /**
     * Shared single instance. Arity 2 matches invoke's id and previous arguments, and the
     * signature names the referenced createSegment.
     */
    public static final SegmentCreator SEGMENT_CREATOR = new SegmentCreator( 2, j_2.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1 );

    @Override
    public final Object invoke( Object obj, Object obj2 ){
        long longValue = ( (Number) obj ).longValue();
        k_2 previous = (k_2) obj2;
        int i = j_2.a;
        // Each call builds a new k_2 and nothing is cached, so the same id twice gives two
        // distinct segments.
        return new k_2( longValue, previous, 0 );
    }

    public SegmentCreator( int arity, Class owner, String name, String signature, int flags ){
        super( arity, owner, name, signature, flags );
    }
}
