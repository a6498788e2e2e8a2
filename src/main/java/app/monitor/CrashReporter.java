package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Last-resort: ghi stack trace (kèm bước gọi gần nhất) khi app crash.
 * Lưu vào SharedPreferences "lastCrashReport" + file filesDir/last-crash.txt,
 * rồi chuyển tiếp cho handler cũ.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;
    public final Context context;

    public CrashReporter(Thread.UncaughtExceptionHandler previousHandler, Context context) {
        this.previousHandler = previousHandler;
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        try {
            SharedPreferences sp = context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
            String stored = sp.getString("lastCallStep", "");
            String step = stored != null ? stored : "";
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            String ts = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(new Date());
            // The first report line holds the time, the last recorded call step and the exception
            // class with its message. The stack trace follows, cut to its first 2500 characters.
            String report = ts + " | step=" + step + " | " + throwable.getClass().getName() + ": " + throwable.getMessage()
                    + "\n" + StringsKt.take(sw.toString(), 2500);
            // commit() writes synchronously, so the report is stored before the process goes down.
            // apply() could be lost.
            sp.edit().putString("lastCrashReport", report).commit();
            try {
                FilesKt.writeText(new File(context.getFilesDir(), "last-crash.txt"), report, Charsets.UTF_8);
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        // The crash is forwarded even when saving failed. With no previous handler, nothing
        // further runs here.
        Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
