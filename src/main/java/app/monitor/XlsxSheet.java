/*
 * Value pairing a sheet name with its list of rows. Equality, hash and text form use both fields.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class XlsxSheet {
    public final String name;
    public final List rows;

    /**
     * The rows list is kept by reference, so later changes by the caller alter this sheet's
     * equality and hash.
     */
    public XlsxSheet(String name, ArrayList rows) {
        this.name = name;
        this.rows = rows;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof XlsxSheet)) return false;
        XlsxSheet other = (XlsxSheet) obj;
        if (!Intrinsics.areEqual(this.name, other.name)) return false;
        if (!Intrinsics.areEqual(this.rows, other.rows)) return false;
        return true;
    }

    /**
     * hashCode calls hashCode on name and rows, so both must be non-null.
     */
    public final int hashCode() {
        int result = name.hashCode();
        result = result * 31 + rows.hashCode();
        return result;
    }

    public final String toString() {
        return "XlsxSheet(name=" + this.name + ", rows=" + this.rows + ")";
    }
}
