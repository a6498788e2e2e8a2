/*
 * Value object for one permission entry, holding a title and a description for display. It also
 * holds a Function0 that checks whether the permission is granted, a Function0 that requests it,
 * and a key. equals, hashCode and toString use all five fields, so two rows match only if their
 * function objects are equal by their own equals.
 */
package app.monitor;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

/** Một dòng quyền: tiêu đề, mô tả, kiểm tra đã cấp, hành động xin quyền và khoá. */
public final class PermissionRow {
    public final String title;
    public final String description;
    public final Function0 granted;
    public final Function0 request;
    public final String key;

    public PermissionRow(String title, String description, Function0 granted, Function0 request, String key) {
        this.title = title;
        this.description = description;
        this.granted = granted;
        this.request = request;
        this.key = key;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermissionRow)) {
            return false;
        }
        PermissionRow other = (PermissionRow) o;
        // equals tolerates null fields because every comparison goes through Objects.equals.
        if (!Objects.equals(title, other.title)) {
            return false;
        }
        if (!Objects.equals(description, other.description)) {
            return false;
        }
        if (!Objects.equals(granted, other.granted)) {
            return false;
        }
        if (!Objects.equals(request, other.request)) {
            return false;
        }
        if (!Objects.equals(key, other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on each field directly, so all five must be non-null, and each
        // step folds in one more field before multiplying by 31. Example: if every field hash is
        // 1, the steps give 992, 30783, 954304 and finally 954305.
        int h = (title.hashCode() * 31 + description.hashCode()) * 31;
        int h1 = (granted.hashCode() + h) * 31;
        int h2 = (request.hashCode() + h1) * 31;
        return key.hashCode() + h2;
    }

    @Override
    public final String toString() {
        // The text labels the class as PermRow and the description as desc, so it does not match
        // the class and field names exactly.
        return new StringBuilder("PermRow(title=").append(title).append(", desc=").append(description).append(", granted=")
                .append(granted).append(", request=").append(request).append(", key=").append(key).append(")").toString();
    }
}
