/*
 * Provides one shared coroutine Symbol, labelled NO_OWNER, for use as a sentinel value.
 */
package app.sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class Sentinels {

    public static final Symbol noOwner = new Symbol( "NO_OWNER" );

}
