/*
 * Tests that an uncaught exception on any thread is saved to a file, still handed to the
 * previously installed default handler, and shown together with the last logged step in the
 * diagnostics lines. Starting CommandService is what installs CrashReporter as the default
 * handler, and the test waits for that before crashing a thread.
 */
package app.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import app.diag.DeviceDiagnostics;
import app.diag.StepLogger;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vn.quavator.quanlymaycon.child.CommandService;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void crashIsRecordedForwardedAndShownInFooter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> forwarded = new ArrayList<>();
        // Installed first so that CrashReporter, once it takes over, has this handler to pass
        // exceptions on to; the forwarded list proves the chain holds.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        Robolectric.buildService(CommandService.class).create().startCommand(0, 1);
        // Polls up to 500 times, roughly five seconds, idling the main looper on each pass until
        // the service has put CrashReporter in place.
        for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StepLogger.logStep(app, "offer_sent");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertEquals(1, forwarded.size());
        String footer = String.join("\n", DeviceDiagnostics.collectLines(app));
        // The footer must end with the step recorded just before the crash, then the exception's
        // class and message; the optional tail allows further lines after it.
        assertTrue(footer, footer.matches("(?s).*L\u1ed7i g\u1ea7n nh\u1ea5t: .* \\| step=offer_sent \\| java.lang.IllegalStateException: boom(\n.*)?"));
        assertTrue(new File(app.getFilesDir(), "last-crash.txt").length() > 0);
    }
}
