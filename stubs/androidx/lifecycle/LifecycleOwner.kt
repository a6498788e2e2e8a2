// Stand-in for androidx.lifecycle's lifecycleScope (AndroidX is served only as AARs): the activity's
// main-thread scope, cancelled when the activity is destroyed.
@file:JvmName("LifecycleOwnerKt")

package androidx.lifecycle

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Here only AppCompatActivity gets the scope, as a plain CoroutineScope, whereas AndroidX gives
 * every LifecycleOwner a LifecycleCoroutineScope.
 */
val AppCompatActivity.lifecycleScope: CoroutineScope
    get() = lifecycleCoroutineScope
