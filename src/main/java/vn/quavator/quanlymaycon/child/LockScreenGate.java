package vn.quavator.quanlymaycon.child;

import kotlin.text.StringsKt;

/**
 * Quyết định có hiển thị màn hình khóa cho activity đang ở tiền cảnh hay không.
 */
public final class LockScreenGate {
    public static final LockScreenGate INSTANCE = new LockScreenGate();

    private LockScreenGate() {
    }

    /**
     * Có cần hiển thị màn hình khóa không?
     *
     * @param isLocked   đang khóa
     * @param pkg        gói của activity đang hiển thị
     * @param cls        tên lớp của activity đang hiển thị
     * @param ownPackage gói của chính ứng dụng
     */
    public final boolean shouldShowLockScreen(boolean isLocked, String pkg, String cls, String ownPackage) {

        // When not locked, the lock screen is never shown.
        if (!isLocked) return false;
        // Đang ở LockActivity hoặc MessageActivity thì không hiển thị lại.
        if (StringsKt.endsWith(cls, "LockActivity", false) || StringsKt.endsWith(cls, "MessageActivity", false)) {
            return false;
        }

        // Trong gói của chính ứng dụng chỉ chặn khi tên lớp là một Activity
        if (pkg.equals(ownPackage)) {
            if (!StringsKt.endsWith(cls, "Activity", false)) return false;
        }

        return true;
    }

    public final boolean shouldShowLockActivity(boolean isLocked, boolean accessibilityActive) {

        // True only when locked and accessibility is not active.
        return isLocked && !accessibilityActive;
    }
}
