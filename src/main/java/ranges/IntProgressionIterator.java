/*
 * Yields ints from first to last by a signed step, through the primitive nextInt() and through
 * next(), which boxes its result. Emptiness is fixed in the constructor from the step's direction.
 * After that, nextInt() returns the current value and advances until it has returned the value
 * equal to last, at which point hasNext becomes false.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int end;
    public boolean hasNext;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean nonEmpty = true;
        if (step > 0) {
            if (first > last) {
                nonEmpty = false;
            }
        } else if (first < last) {
            nonEmpty = false;
        }
        this.hasNext = nonEmpty;
        // Empty case: next is set to last with hasNext false, so nextInt() throws at once.
        // Example: first 5, last 1, step 1 is empty.
        this.next = nonEmpty ? first : last;
    }

    public final int nextInt() {
        int value = this.next;
        // Iteration stops only when value equals end, so last must be reachable from first in
        // whole steps.
        if (value == this.end) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object next() {
        return Integer.valueOf(nextInt());
    }
}
