/*
 * Keeps one process-wide list of reported StatusListener objects behind a lazily created
 * singleton. report appends under the manager's lock and logs the new size. Duplicate reports are
 * kept, and nothing here removes entries.
 */
package status;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集打印状态上报。
 */
public class StatusManager {
    private static StatusManager instance;
    private final List<StatusListener> reports = new ArrayList<>();

    public static synchronized StatusManager getInstance() {
        if (instance == null) {
            instance = new StatusManager();
        }
        return instance;
    }

    public synchronized void report(StatusListener listener) {
        reports.add(listener);
        Log.d("StatusManager", "report: " + reports.size());
    }
}
