package app.monitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import g.k_2;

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

/**
 * Background startup work. One [kind] per task.
 */
public final class StartupTask implements Runnable {
    /**
     * kind 0 scans logcat for native crashes, 1 queues kind 2 on a background thread, 2 runs
     * T.f_2.s, and any other value sets up app locales and marks g.o_2.f_3.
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
                proc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
                entries = new ArrayList<>();
                InputStream inputStream = proc.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream, y2.a_2.a), 8192);
            } catch (Exception e) {
                // If logcat cannot be started, the task ends with nothing recorded.
                return;
            }
            try {
                Iterator it = new x2.a_2(new p2.c_2(reader, 0)).iterator();
                int count = 0;
                while (it.hasNext()) {
                    String line = (String) it.next();
                    if (++count > 30000) break;
                    // A line is kept if it matches any one of the four markers.
                    if (y2.f_2.q0(line, "Fatal signal") || y2.f_2.q0(line, "SIGSEGV") || y2.f_2.q0(line, "SIGABRT")
                            || y2.f_2.q0(line, "SIGBUS")) {
                        entries.add(line);
                    }
                }
            } catch (Throwable t) {
                try {
                    // The reader is closed on the error path too, before returning.
                    J0.f_2.g(reader, t);
                    throw t;
                } catch (Exception e) {
                    return;
                }
            }
            try {
                J0.f_2.g(reader, null);
                try {
                    // Waits only after the reader is closed, so logcat can finish and exit.
                    proc.waitFor();
                } catch (Throwable e) {
                    P1.u_2.d(e);
                }
                if (!entries.isEmpty()) {
                    int size = entries.size();
                    List<String> last;
                    // Only the newest 5 matches are kept. Example: with 8 matches, entries 3 to 7
                    // are kept; with 3 matches, all three are kept.
                    if (5 >= size) {
                        last = g2.h.r0(entries);
                    } else {
                        ArrayList<String> tail = new ArrayList<>(5);
                        for (int i = size - 5; i < size; i++) tail.add(entries.get(i));
                        last = tail;
                    }
                    String key = g2.h.l0(last, "\n", null, null, null, 62);
                    SharedPreferences sp = context.getSharedPreferences("qlmc_child", 0);
                    // The text is written only when it differs from the stored value, so the same
                    // crash seen on a later start keeps its first timestamp and the file is not
                    // rewritten.
                    if (!Objects.equals(sp.getString("lastNativeCrash", null), key)) {
                        // commit() writes synchronously, which is acceptable on this background
                        // thread.
                        sp.edit().putString("lastNativeCrash", key).putLong("lastNativeCrashMs", System.currentTimeMillis()).commit();
                        try {
                            P1.u_2.b0(new File(context.getFilesDir(), "last-native-crash.txt"), key);
                        } catch (Throwable e) {
                            P1.u_2.d(e);
                        }
                    }
                }
            } catch (Exception e) {
                // Bỏ qua lỗi đọc/lưu.
            }
            return;
        }
        case 1: {
            // Pool of at most one thread and an unbounded queue: queued tasks run one at a time
            // and the thread ends when idle.
            new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                    .execute(new StartupTask(this.context, 2));
            return;
        }
        case 2: {
            T.f_2.s(this.context, new T.d_2(), T.f_2.a, false);
            return;
        }
        default: {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 33) {
                Context cmp = this.context;
                ComponentName componentName = new ComponentName(cmp,
                        "androidx.appcompat.app.AppLocalesMetadataHolderService");
                // 1 is COMPONENT_ENABLED_STATE_ENABLED. This block runs until the component is
                // enabled below, so the locale hand-off happens once.
                if (cmp.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                    w.f_2 locales;
                    found: {
                        if (sdk >= 33) {
                            Iterator it = g.o_2.i.iterator();
                            while (true) {
                                Object localeManager;
                                if (it.hasNext()) {
                                    g.o_2 delegate = (g.o_2) ((WeakReference) it.next()).get();
                                    if (delegate == null) {
                                        continue;
                                    }
                                    Context baseContext = ((g.A_2) delegate).m;
                                    if (baseContext == null) {
                                        continue;
                                    }
                                    localeManager = baseContext.getSystemService("locale");
                                } else {
                                    localeManager = null;
                                }
                                if (localeManager != null) {
                                    LocaleList actLocales = g.l_2.a(localeManager);
                                    locales = new w.f_2(new w.g_2(actLocales));
                                    break found;
                                }
                                break;
                            }
                            locales = w.f_2.b;
                        } else {
                            locales = g.o_2.c;
                            if (locales == null) {
                                locales = w.f_2.b;
                            }
                        }
                    }
                    // Stored locales are pushed to the system locale service only when no app
                    // locales are already set there.
                    if (locales.a.a.isEmpty()) {
                        String stored = q.e.e(cmp);
                        Object systemService = cmp.getSystemService("locale");
                        if (systemService != null) {
                            g.l_2.b(systemService, k_2.a(stored));
                        }
                    }
                    // The final 1 is DONT_KILL_APP; enabling the component marks the hand-off as
                    // done.
                    cmp.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                }
            }
            // Set on every path, including devices below API 33.
            g.o_2.f_3 = true;
            return;
        }
        }
    }
}
