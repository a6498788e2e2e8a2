// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is served only as AARs): a framework
// Activity with the activity-result registry that the app calls. Each registered launcher owns one request
// code; a permission launch goes through requestPermissions and its answer comes back through
// onRequestPermissionsResult, any other launch goes through startActivityForResult and onActivityResult.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public class AppCompatActivity extends Activity {
    /** What lifecycleScope gives: a main-thread scope, cancelled in onDestroy. */
    public final CoroutineScope lifecycleCoroutineScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate()));
    private final Map<Integer, Registration<?, ?>> registrations = new HashMap<>();
    private int nextRequestCode = 1;

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    /**
     * Unlike AndroidX, which throws when a launcher is registered after the activity has reached
     * STARTED, this stub registers at any point and numbers request codes from 1 upward.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = nextRequestCode++;
        registrations.put(requestCode, new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                ActivityResultContract.SynchronousResult<O> known = contract.getSynchronousResult(AppCompatActivity.this, input);
                if (known != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onActivityResult(known.getValue()));
                    return;
                }
                Intent intent = contract.createIntent(AppCompatActivity.this, input);
                if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
                } else {
                    startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void unregister() {
                // Only the routing entry is dropped here: a later launch still runs and its answer
                // goes to the framework Activity, whereas AndroidX throws when an unregistered
                // launcher is launched.
                registrations.remove(requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        registration.deliver(RESULT_OK, new Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        registration.deliver(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        CoroutineScopeKt.cancel(lifecycleCoroutineScope, null);
        super.onDestroy();
    }
}
