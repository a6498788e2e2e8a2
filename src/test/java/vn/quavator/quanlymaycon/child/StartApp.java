/*
 * Runs the app once inside Robolectric and records its first screen. After MainActivity's full
 * setup, 50 rounds each take one recorded service start, run CommandService by hand when it is the
 * target (Robolectric only records starts), idle the main looper and sleep 20 ms, about a second
 * in all. The decor view's visible texts are then printed, and the view is laid out and drawn at
 * 1080 by 1920 into the PNG.
 */
package vn.quavator.quanlymaycon.child;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start (README's start command): launches the launcher activity, lets the app
 * start its own service, prints the screen's texts and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // The host starts the services that the app asks for.
        for (int i = 0; i < 50; i++) {
            // Gives null once no start is left, so a start the app queues in a later round is
            // still caught in that round.
            Intent started = shadowOf(app).getNextStartedService();
            // Only CommandService starts are run, and any other recorded start is dropped. The
            // service is built from the recorded Intent, so its action reaches onStartCommand,
            // with flags 0 and start id 1.
            if (started != null && CommandService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CommandService.class, started).create().startCommand(0, 1);
                System.out.println("CommandService started (" + started.getAction() + ")");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:\n" + texts);
        // The host never draws the window itself, so without this measure and layout the views
        // would keep zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Real pixels come from the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order. A view that is not visible hides its whole subtree,
     * because the check returns before recursing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
