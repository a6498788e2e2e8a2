package app.holder;

import G2.a_2;
import T0.i_2;

public final class ValueHolder implements a_2, i_2 {

    public final Object value;

    public ValueHolder( Object obj ){
        super();
        this.value = obj;
    }

    /**
     * Returns the value exactly as it was given to the constructor, which may be null.
     */
    @Override
    public Object a(){
        return this.value;
    }

}
