package app.monitor;

import java.util.Set;

public abstract class BlockPolicy {
    public static final Set INSTALLER_PACKAGES = H0.a_2.F(new String[]{"com.android.vending", "com.google.android.packageinstaller", "com.android.packageinstaller"});

    /**
     * No lock means nothing is blocked. Device owner takes precedence over device admin. Only the
     * admin fallback blocks installer packages, and watching new installs is on whenever the lock
     * is active.
     */
    public static BlockDecision decide(boolean lockActive, boolean isDeviceOwner, boolean isDeviceAdmin) {
        BlockDecision blockDecision;
        g2.r_2 emptySet = g2.r_2.a;
        if (!lockActive) {
            blockDecision = new BlockDecision(BlockMode.NONE, emptySet, false);
        } else if (isDeviceOwner) {
            blockDecision = new BlockDecision(BlockMode.DEVICE_OWNER, emptySet, true);
        } else if (isDeviceAdmin) {
            blockDecision = new BlockDecision(BlockMode.DEVICE_ADMIN_FALLBACK, INSTALLER_PACKAGES, true);
        } else {
            blockDecision = new BlockDecision(BlockMode.NONE, emptySet, true);
        }
        return blockDecision;
    }
}
