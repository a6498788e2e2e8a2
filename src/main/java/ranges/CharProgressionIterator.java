/*
 * Walks chars from a start toward an end by a signed step and boxes each one as a Character. The
 * constructor decides emptiness once, from the sign of the step. next() keeps hasNext true until
 * it has returned the value equal to end.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public final class CharProgressionIterator implements Iterator {
    public final int end;
    public boolean hasNext;
    public int next;
    public final int step;

    public CharProgressionIterator(char start, char end, int step) {
        this.step = step;
        this.end = end;
        boolean nonEmpty = false;
        if (step > 0 ? Intrinsics.compare(start, end) <= 0 : Intrinsics.compare(start, end) >= 0) {
            nonEmpty = true;
        }
        this.hasNext = nonEmpty;
        // When the progression is empty, next is parked on end with hasNext false, so the first
        // next() call throws NoSuchElementException.
        this.next = nonEmpty ? start : end;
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
        int value = this.next;
        // Reaching end only clears hasNext, and a second call at end throws. Example: 'a' to 'c'
        // with step 1 returns a (next becomes b), then b, then c, and clears hasNext.
        if (value == this.end) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + value;
        }
        return Character.valueOf((char) value);
    }
}
