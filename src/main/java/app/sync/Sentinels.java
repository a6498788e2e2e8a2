package app.sync;

import D2.w_2;

public abstract class Sentinels {

    /**
     * A single instance named NO_OWNER, created once when the class loads.
     */
    public static final w_2 noOwner = new w_2( "NO_OWNER", 0 );

}
