/*
 * Builds overall and per-uid traffic sums from log entries, one entry at a time. addEntry folds
 * each entry into the shared totals row and into a row found or created for its uid. snapshot puts
 * all rows into one array and sorts it. The array holds the same row objects, so later addEntry
 * calls change rows already returned.
 */
package stats;

import android.util.SparseArray;

import app.ui.LogEntry;
import app.ui.TrafficTotals;

import java.util.Arrays;

/**
 * Traffic sums of the connection log: one totals row (uid -1) over all entries, with the time
 * span they cover, and one row per app uid.
 */
public final class TrafficStats {
    public TrafficTotals totals = new TrafficTotals(-1);
    /**
     * Keyed by entry.appId; each value is that uid's TrafficTotals.
     */
    public SparseArray byUid = new SparseArray();

    public TrafficStats() {
    }

    public void addEntry(LogEntry entry) {
        totals.accumulate(entry);
        totals.count++;
        // startTime 0 means unknown and does not move the start of the span.
        if (entry.startTime != 0 && (totals.firstSeen == 0 || entry.startTime < totals.firstSeen)) {
            // For example, start times 0, 500 and 300 leave firstSeen at 0, then 500, then 300.
            totals.firstSeen = entry.startTime;
        }
        // The span ends at the latest timestamp seen, in whatever order the entries arrive.
        if (entry.timestamp > totals.lastSeen) {
            totals.lastSeen = entry.timestamp;
        }
        TrafficTotals app = (TrafficTotals) byUid.get(entry.appId);
        if (app == null) {
            app = new TrafficTotals(entry.appId);
            byUid.put(entry.appId, app);
        }
        app.accumulate(entry);
        // Per-uid rows get sums and counts here, but no first or last times.
        app.count++;
    }

    // The totals row first, then the apps, most bytes first.
    public TrafficTotals[] snapshot() {
        // One slot more than there are uids, to hold the totals row.
        TrafficTotals[] rows = new TrafficTotals[byUid.size() + 1];
        rows[0] = totals;
        for (int i = 0; i < byUid.size(); i++) {
            rows[i + 1] = (TrafficTotals) byUid.valueAt(i);
        }
        // Sorted by TrafficTotals' own ordering, so TrafficTotals must be Comparable, and that
        // ordering decides where the totals row ends up.
        Arrays.sort(rows);
        return rows;
    }
}
