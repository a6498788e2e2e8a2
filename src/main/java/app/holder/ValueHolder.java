/*
 * Boxes a single object reference, fixed at construction and exposed through a getter.
 */
package app.holder;

public final class ValueHolder {

    public final Object value;

    public ValueHolder( Object value ){
        super();
        this.value = value;
    }

    public Object getValue(){
        return this.value;
    }

}
