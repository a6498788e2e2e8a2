// Stand-in for androidx.lifecycle's lifecycleScope (AndroidX is served only as AARs): one main-thread
// scope per activity, made on first use and cancelled when the activity is destroyed.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

private val scopes = WeakHashMap<Activity, CoroutineScope>()

val AppCompatActivity.lifecycleScope: CoroutineScope
    get() = synchronized(scopes) {
        scopes.getOrPut(this) {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            if (isDestroyed) scope.cancel() else registerActivityLifecycleCallbacks(CancelOnDestroy)
            scope
        }
    }

private object CancelOnDestroy : Application.ActivityLifecycleCallbacks {
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(scopes) { scopes.remove(activity) }?.cancel()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
