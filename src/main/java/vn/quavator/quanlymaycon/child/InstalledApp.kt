/*
 * Describes one installed app; both Timestamps may be null, and names default to empty.
 */
package vn.quavator.quanlymaycon.child

import com.google.firebase.Timestamp

data class InstalledApp(
    val packageName: String = "",
    val appName: String = "",
    val installedAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
