/*
 * Value holding a package name, a group and a display name. Equality, hash and text form are built
 * from all three, in that order.
 */
package app.monitor;

import kotlin.jvm.internal.Intrinsics;

public final class KnownApp {
    public final String packageName;
    public final String group;
    public final String displayName;

    /**
     * No field is null-checked here. hashCode calls hashCode on each field, so all three must be
     * non-null for hashing.
     */
    public KnownApp(String packageName, String group, String displayName) {
        this.packageName = packageName;
        this.group = group;
        this.displayName = displayName;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KnownApp)) return false;
        KnownApp other = (KnownApp) obj;
        if (!Intrinsics.areEqual(this.packageName, other.packageName)) return false;
        if (!Intrinsics.areEqual(this.group, other.group)) return false;
        if (!Intrinsics.areEqual(this.displayName, other.displayName)) return false;
        return true;
    }

    public final int hashCode() {
        int result = this.packageName.hashCode();
        // Folds each field with the multiplier 31, starting from packageName's hash.
        result = result * 31 + this.group.hashCode();
        result = result * 31 + this.displayName.hashCode();
        return result;
    }

    /**
     * Produces text such as Known(packageName=a, group=b, displayName=c).
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Known(packageName=");
        sb.append(this.packageName);
        sb.append(", group=");
        sb.append(this.group);
        sb.append(", displayName=");
        return sb.append(this.displayName).append(")").toString();
    }
}
