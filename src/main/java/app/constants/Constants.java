/*
 * Holds one shared read-only set of the integer ids 7 and 20.
 */
package app.constants;

import java.util.Set;

public abstract class Constants {

    public static final Set supportedIds = kotlin.collections.SetsKt.setOf( new Integer[]{ 7, 20 } );

}
