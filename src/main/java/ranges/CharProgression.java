/*
 * Represents a char progression with a fixed step of 1. It sets endInclusive through the Kotlin
 * progression helper and hands iteration to a CharProgressionIterator that runs from start to
 * endInclusive.
 */
package ranges;

import java.util.Iterator;

public abstract class CharProgression implements Iterable {
    public final char endInclusive;
    public final int step = 1;
    public final char start;

    public CharProgression(char start, char end) {
        this.start = start;
        this.endInclusive = (char) kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, end, 1);
    }

    @Override
    public final Iterator iterator() {
        return new CharProgressionIterator(this.start, this.endInclusive, this.step);
    }
}
