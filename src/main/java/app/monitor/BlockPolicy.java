/*
 * Turns lock and device-management status into a BlockDecision. The checks run in a fixed order,
 * so device owner wins over device admin when both are true.
 */
package app.monitor;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class BlockPolicy {
    /**
     * Installer and store package names. They are blocked only in the device-admin fallback mode.
     */
    public static final Set INSTALLER_PACKAGES = SetsKt.setOf(new String[]{"com.android.vending", "com.google.android.packageinstaller", "com.android.packageinstaller"});

    public static BlockDecision decide(boolean lockActive, boolean isDeviceOwner, boolean isDeviceAdmin) {
        BlockDecision blockDecision;
        Set emptySet = SetsKt.emptySet();
        if (!lockActive) {
            blockDecision = new BlockDecision(BlockMode.NONE, emptySet, false);
        } else if (isDeviceOwner) {
            blockDecision = new BlockDecision(BlockMode.DEVICE_OWNER, emptySet, true);
        } else if (isDeviceAdmin) {
            blockDecision = new BlockDecision(BlockMode.DEVICE_ADMIN_FALLBACK, INSTALLER_PACKAGES, true);
        } else {
            // Locked but without owner or admin rights: nothing is blocked, yet new installs are
            // still watched.
            blockDecision = new BlockDecision(BlockMode.NONE, emptySet, true);
        }
        return blockDecision;
    }
}
