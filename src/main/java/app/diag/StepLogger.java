/*
 * Records the latest call step in the qlmc_child prefs, where DeviceDiagnostics reads it, and in
 * logcat; each step overwrites the one before.
 */
package app.diag;

import android.content.Context;
import android.util.Log;

/** Call diagnostics: keeps the last call step in prefs and logs it under "CallDiag". */
public final class StepLogger {
    private StepLogger() {
    }

    /** A null context logs nothing. A failed prefs write is ignored. */
    public static void logStep(Context ctx, String step) {
        if (ctx == null) return;
        try {
            // commit writes before returning, so the step is on disk even if the process dies
            // right after.
            ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                    .putString("lastCallStep", step)
                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
        } catch (Exception ignored) {
        }
        Log.i("CallDiag", step);
    }
}
