/*
 * Does all its work by building a TamperReportTask with the admin_disabled key in both key
 * positions, a fixed message text and kind 0. It then runs that task synchronously on the current
 * thread.
 */
package background;

import app.data.DataRepository;
import app.monitor.TamperReportTask;

/**
 * Reports to the parent that the device admin was turned off: an activity-log entry and a tamper
 * alert. It blocks on a server read, so it runs on its own thread.
 */
public final class AdminReportTask implements Runnable {
    public final DataRepository repository;
    public final String uid;

    public AdminReportTask(DataRepository repository, String uid) {
        this.repository = repository;
        this.uid = uid;
    }

    @Override
    public final void run() {
        new TamperReportTask(this.repository, this.uid, "admin_disabled",
                "đã tắt quyền quản trị thiết bị, khóa cứng không còn tác dụng", "admin_disabled", 0).run();
    }
}
