/*
 * Immutable result of BlockPolicy.decide: a blocking mode, the package names to block, and whether
 * new installs are watched. Equality, hash and text all use the three fields.
 */
package app.monitor;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class BlockDecision {
    public final BlockMode mode;
    public final Set blockPackages;
    public final boolean watchNewInstalls;

    public BlockDecision(BlockMode mode, Set blockPackages, boolean watchNewInstalls) {
        // Only blockPackages is checked for null. hashCode calls mode.hashCode(), so mode must
        // also be non-null for hashing to work.
        Intrinsics.checkNotNullParameter(blockPackages, "blockPackages");
        this.mode = mode;
        this.blockPackages = blockPackages;
        this.watchNewInstalls = watchNewInstalls;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BlockDecision)) return false;
        BlockDecision other = (BlockDecision) obj;
        if (this.mode != other.mode) return false;
        if (!Intrinsics.areEqual(this.blockPackages, other.blockPackages)) return false;
        if (this.watchNewInstalls != other.watchNewInstalls) return false;
        return true;
    }

    public final int hashCode() {
        int result = this.mode.hashCode();
        // Hash is ((mode·31) + packages)·31 + boolean, the usual 31-multiplier fold over the
        // fields in declaration order.
        return Boolean.hashCode(this.watchNewInstalls) + ((this.blockPackages.hashCode() + (result * 31)) * 31);
    }

    public final String toString() {
        return "Decision(mode=" + this.mode + ", blockPackages=" + this.blockPackages + ", watchNewInstalls=" + this.watchNewInstalls + ")";
    }
}
