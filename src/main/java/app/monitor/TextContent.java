/*
 * Preview content that holds a list of paragraphs. Equality, hash and text form all follow that
 * one list.
 */
package app.monitor;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TextContent extends PreviewContent {
    public final List paragraphs;

    public TextContent(List paragraphs) {
        this.paragraphs = paragraphs;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof TextContent)) {
                return false;
            }
            // Null-safe list comparison, so two instances with equal paragraph lists count as
            // equal.
            if (!Intrinsics.areEqual(this.paragraphs, ((TextContent) obj).paragraphs)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return this.paragraphs.hashCode();
    }

    public final String toString() {
        return "Text(paragraphs=" + this.paragraphs + ")";
    }
}
