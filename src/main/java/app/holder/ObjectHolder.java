/*
 * Boxes a single object reference, set once at construction; null is accepted.
 */
package app.holder;

public final class ObjectHolder {

    public final Object value;

    public ObjectHolder( Object value ){
        super();
        this.value = value;
    }

}
