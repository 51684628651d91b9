/*
 * Each code starts a new BackgroundTask with a fixed mode (0, 3 or 7) and stores what execute()
 * returns in the fragment's loadTask. target is cast to the type its code expects, so a mismatched
 * pair throws a ClassCastException on refresh.
 */
package callbacks;

import android.support.v4.widget.SwipeRefreshLayout;

import app.ui.BackgroundTask;
import app.ui.FirewallListFragment;
import app.ui.PageFragment;

/**
 * Pull-to-refresh of the report pages: 21 reloads the block records (FirewallListFragment), 22 the
 * connection log and 23 the traffic totals (PageFragment). The task stops the spinner.
 */
public final class CallbackDispatcher implements SwipeRefreshLayout.OnRefreshListener {
    public final int code;
    public final Object target;

    public CallbackDispatcher(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void onRefresh() {
        // An unlisted code starts no task, so nothing ends the refresh.
        switch (code) {
            case 21: {
                FirewallListFragment fragment = (FirewallListFragment) target;
                // A new pull replaces loadTask with the new task; the earlier task is not
                // cancelled here.
                fragment.loadTask = new BackgroundTask(0, fragment).execute();
                return;
            }
            case 22: {
                PageFragment fragment = (PageFragment) target;
                fragment.loadTask = new BackgroundTask(3, fragment).execute();
                return;
            }
            case 23: {
                PageFragment fragment = (PageFragment) target;
                fragment.loadTask = new BackgroundTask(7, fragment).execute();
                return;
            }
        }
    }
}
