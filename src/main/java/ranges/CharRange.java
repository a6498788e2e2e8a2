package ranges;

import kotlin.jvm.internal.Intrinsics;

public final class CharRange extends CharProgression {
    static {
        // empty range (start after end), built but not kept
        new CharRange('\u0001', '\0');
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CharRange)) {
            return false;
        }
        if (Intrinsics.compare(this.start, this.endInclusive) > 0) {
            CharRange other = (CharRange) obj;
            if (Intrinsics.compare(other.start, other.endInclusive) > 0) {
                return true;
            }
        }
        CharRange other = (CharRange) obj;
        if (this.start == other.start && this.endInclusive == other.endInclusive) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (Intrinsics.compare(this.start, this.endInclusive) > 0) {
            return -1;
        }
        return (this.start * 31) + this.endInclusive;
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.endInclusive;
    }

    public CharRange(char start, char end) {
        super(start, end);
    }
}
