package app.holder;

import G2.c_2;

public final class ObjectHolder implements c_2 {

    /**
     * Set once in the constructor; null is accepted without any check.
     */
    public final Object value;

    public ObjectHolder( Object obj ){
        super();
        this.value = obj;
    }

}
