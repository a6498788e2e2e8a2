/*
 * Models an inclusive int range whose equality and hash treat every empty range as the same value.
 * isEmpty(), which is true when start exceeds endInclusive, drives equals, hashCode and the EMPTY
 * constant, while contains only compares the bounds.
 */
package ranges;

public final class IntRange extends IntProgression {
    /**
     * 1..0 is empty because start exceeds endInclusive.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    public final boolean contains(int value) {
        return this.start <= value && value <= this.endInclusive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        // Two empty ranges are equal whatever their bounds, for example 1..0 and 9..3. In every
        // other case, the bounds must match exactly.
        if (!isEmpty() || !((IntRange) obj).isEmpty()) {
            IntRange other = (IntRange) obj;
            if (this.start == other.start && this.endInclusive == other.endInclusive) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // Returning -1 for every empty range keeps hashCode consistent with equals.
            return -1;
        }
        return (this.start * 31) + this.endInclusive;
    }

    @Override
    public final boolean isEmpty() {
        if (this.start > this.endInclusive) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.endInclusive;
    }
}
