/*
 * Background job that dumps logcat once and keeps the lines that report native crash signals. It
 * stores the last five of them in shared preferences and in a file under the app's files
 * directory. The output is read line by line up to a cap, then the reader is closed and the
 * process awaited before anything is saved. Crash text is written only when it differs from what
 * is stored, so the same crash does not get a fresh timestamp on every start. Exceptions while
 * starting, reading or saving end the task without any report.
 */
package app.monitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * Background startup work. One [kind] per task.
 */
public final class StartupTask implements Runnable {
    /**
     * kind 0 scans logcat for native crashes; no other kind is used.
     */
    public final int kind;
    public final Context context;

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            final Context context = this.context;
            // Đọc logcat tìm dấu vết crash native, lưu tối đa 5 dòng cuối.
            Process proc;
            ArrayList<String> entries;
            BufferedReader reader;
            try {
                // "-d" dumps the current buffer and exits, so the read loop reaches the end of the
                // stream instead of blocking. "threadtime" adds the date, time and thread ids to
                // each line.
                proc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
                entries = new ArrayList<>();
                InputStream inputStream = proc.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
            } catch (Exception e) {
                return;
            }
            try {
                Iterator it = TextStreamsKt.lineSequence(reader).iterator();
                int count = 0;
                while (it.hasNext()) {
                    String line = (String) it.next();
                    if (++count > 30000) break;
                    if (line.contains("Fatal signal") || line.contains("SIGSEGV") || line.contains("SIGABRT")
                            || line.contains("SIGBUS")) {
                        entries.add(line);
                    }
                }
            } catch (Throwable t) {
                try {
                    // On a read error the reader is closed with that error attached, and the task
                    // returns without saving.
                    CloseableKt.closeFinally(reader, t);
                    throw t;
                } catch (Exception e) {
                    return;
                }
            }
            try {
                CloseableKt.closeFinally(reader, null);
                try {
                    // Waiting lets the logcat process finish once its output is drained. An
                    // interruption or other failure here is dropped, and saving continues.
                    proc.waitFor();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                if (!entries.isEmpty()) {
                    int size = entries.size();
                    List<String> last;
                    // Only the tail is kept: for example, 8 matches keep indices 3 to 7, while 5
                    // or fewer are kept whole.
                    if (5 >= size) {
                        last = CollectionsKt.toList(entries);
                    } else {
                        ArrayList<String> tail = new ArrayList<>(5);
                        for (int i = size - 5; i < size; i++) tail.add(entries.get(i));
                        last = tail;
                    }
                    String crashText = String.join("\n", last);
                    SharedPreferences sp = context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
                    // Comparing with the stored text keeps an unchanged crash list from being
                    // rewritten, so its timestamp stays at the first sighting.
                    if (!Objects.equals(sp.getString("lastNativeCrash", null), crashText)) {
                        // commit() writes synchronously and returns only after the save.
                        sp.edit().putString("lastNativeCrash", crashText).putLong("lastNativeCrashMs", System.currentTimeMillis()).commit();
                        try {
                            // A failed file copy is dropped, and the preference entry is already
                            // saved by then.
                            FilesKt.writeText(new File(context.getFilesDir(), "last-native-crash.txt"), crashText, Charsets.UTF_8);
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                    }
                }
            } catch (Exception e) {
                // Bỏ qua lỗi đọc/lưu.
            }
            return;
        }
        }
    }
}
