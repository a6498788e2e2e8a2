/*
 * Preview content that holds a list of sheets. Two instances are equal when their lists are equal,
 * and the hash and text form come from the same list.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SheetsContent extends PreviewContent {
    public final List sheets;

    public SheetsContent(ArrayList sheets) {
        this.sheets = sheets;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SheetsContent)) {
                return false;
            }
            // Intrinsics.areEqual compares null-safely, so two instances with equal sheet lists
            // count as equal.
            if (!Intrinsics.areEqual(this.sheets, ((SheetsContent) obj).sheets)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return this.sheets.hashCode();
    }

    public final String toString() {
        return "Sheets(sheets=" + this.sheets + ")";
    }
}
