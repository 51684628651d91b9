/*
 * Reloads the firewall's log data on a background thread and updates the report screen when the
 * load is done. For any nonzero mode, onPreExecute hides the tabs and the pager behind the
 * progress widget. onPostExecute then notifies the pager's observers and shows the tabs and pager
 * again.
 */
package app.ui;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;
import co.torverel.firewall.ReportActivity;
import app.pager.PageAdapter;

import java.util.concurrent.TimeUnit;

/**
 * Loads the connection log entries and records off the main thread. Mode 0 then builds the pager; any other
 * mode refreshes it.
 */
public final class RefreshTask extends AsyncTask<Void, Void, Void> {

	/* 0 builds the pager; any other value reloads after a short delay and refreshes the pager */
	public final int mode;
	public final ReportActivity activity;

	public RefreshTask(ReportActivity act, int mode) {
		this.mode = mode;
		activity = act;
	}

	@Override
	public void onPreExecute() {
		if (mode == 0) {
			return;
		}

		activity.findViewById(R.id.tab_layout).setVisibility(View.GONE);
		activity.pager.setVisibility(View.GONE);
		activity.findViewById(R.id.pb_widget).setVisibility(View.VISIBLE);
	}

	@Override
	public Void doInBackground(Void... params) {
		if (mode != 0) {
			try {
				// An interrupted sleep ends the task without loading anything.
				TimeUnit.SECONDS.sleep(2L);
			}
			catch (InterruptedException e) {
				return null;
			}
		}
		Firewall firewall = activity.firewall;
		firewall.logReader.loadEntries(firewall);
		// Records load after entries and are skipped if the task was cancelled in the meantime.
		if (!isCancelled()) {
			Firewall current = activity.firewall;
			current.logReader.loadRecords(current);
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if (mode == 0) {
			TabLayout layout = (TabLayout) activity.findViewById(R.id.tab_layout);
			layout.setVisibility(View.VISIBLE);
			activity.pager = (ViewPager) activity.findViewById(R.id.pager);
			// A limit of 10 is larger than the three pages, so every page stays alive.
			activity.pager.setOffscreenPageLimit(10);
			activity.pager.setAdapter(new MainPagerAdapter(activity,
					activity.controller.host.manager));
			layout.setupWithViewPager(activity.pager);
			// The progress widget is hidden only after the pager has been set up.
			activity.findViewById(R.id.pb_widget).setVisibility(View.GONE);
			return;
		}

		PageAdapter adapter = activity.pager.getAdapter();
		// The pager's own observer is read and called while holding the adapter lock. The other
		// registered observers are notified afterwards.
		synchronized (adapter) {
			DataSetObserver observer = adapter.pagerObserver;
			if (observer != null) {
				observer.onChanged();
			}
		}
		adapter.observable.notifyChanged();

		activity.findViewById(R.id.pb_widget).setVisibility(View.GONE);
		activity.findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
		activity.pager.setVisibility(View.VISIBLE);
	}
}
