package app.holder;

public final class ValueHolder {

    public final Object value;

    public ValueHolder( Object obj ){
        super();
        this.value = obj;
    }

    /**
     * Returns the value exactly as it was given to the constructor, which may be null.
     */
    public Object a(){
        return this.value;
    }

}
