package vn.quavator.quanlymaycon.child

import com.google.firebase.Timestamp

/**
 * One app locked by the parent (an "appLocks" document). appId is a package name or an app name,
 * resolved to an installed package when blocking; every property has a default, so a no-arg
 * constructor exists.
 */
data class AppLockDoc(
    val deviceId: String = "",
    val parentId: String = "",
    val appId: String = "",
    val appName: String = "",
    val createdAt: Timestamp? = null,
    val locked: Boolean = false
)
