/*
 * The constructor moves endInclusive to the last value the step actually reaches, so start 1, end
 * 10, step 4 stores 9. IntProgressionIterator then walks start, start + step, and so on.
 */
package ranges;

import java.util.Iterator;

/**
 * Ints from start to endInclusive in steps of step; endInclusive is the last element reached.
 */
public class IntProgression implements Iterable {
    public final int start;
    public final int endInclusive;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.start = start;
        this.endInclusive = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
        this.step = step;
    }

    public boolean isEmpty() {
        // The test depends on the direction: start 5, end 1 is empty with step 1 but not with step
        // -1.
        return this.step > 0 ? this.start > this.endInclusive : this.start < this.endInclusive;
    }

    @Override
    public Iterator iterator() {
        return new IntProgressionIterator(this.start, this.endInclusive, this.step);
    }
}
