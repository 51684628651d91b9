/*
 * Shows the report screen and drives its loading through a RefreshTask: mode 0 when the screen is
 * created, mode 1 from the filters menu item. onCreate adds one to the shared Firewall's loadCount
 * and onDestroy takes it off again. If the rule store is missing, onCreate calls
 * AppRefresher.refresh and starts no task. onDestroy cancels any task and empties the Firewall's
 * shared LogReader, so no parsed log data outlives the screen.
 */
package co.torverel.firewall;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import app.ui.LogReader;
import app.ui.RefreshTask;

import app.util.AppRefresher;

import app.support.ActivityBase;

/**
 * Report screen; its data is loaded by a background task and released on destroy.
 */
public class ReportActivity extends ActivityBase
{
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		// Clearing the saved fragment state before super.onCreate stops the support library from
		// recreating fragments out of the bundle.
		if (savedInstanceState != null)
			savedInstanceState.putParcelable("android:support:fragments", null);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		firewall = Firewall.install(this.getApplicationContext());
		// Matched by the decrement in onDestroy, which also runs after the early return below.
		++firewall.loadCount;

		// With no rule store, no task is started and loadTask stays null, so onDestroy skips the
		// cancel.
		if (firewall.ruleStore == null)
		{
			AppRefresher.refresh(this);
			return;
		}

		loadTask = new RefreshTask(this, 0).execute();
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_report, menu);
		return true;
	}

	@Override
	public final void onDestroy()
	{
		--firewall.loadCount;

		// cancel(false) lets a running task finish its current work without being interrupted.
		if (loadTask != null)
			loadTask.cancel(false);

		// The reader belongs to the shared Firewall, not to this screen. Zeroing every offset and
		// count and dropping every array leaves it holding nothing after the screen closes.
		final LogReader logReader = this.firewall.logReader;

		logReader.logVersion = 0;
		logReader.entrySize = 0;
		logReader.entryOffset = 0;
		logReader.entryCount = 0;
		logReader.recordCount = 0;
		logReader.recordsSize = 0;
		logReader.recordsOffset = 0;
		logReader.entries = null;
		logReader.uidMap = null;
		logReader.trafficStats = null;
		logReader.records = null;

		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();

		if (id == R.id.menu_help)
		{
			final AlertDialog create = new AlertDialog.Builder(this).create();

			create.requestWindowFeature(Window.FEATURE_NO_TITLE);

			final float density = getResources().getDisplayMetrics().density;
			final View inflate = getLayoutInflater().inflate(R.layout.dialog_report_help, null);
			// The view gets no horizontal padding and 5 dp of vertical padding; at density 2.0
			// that is 0 and 10 pixels.
			final int padding = ((int) (0.0f * density));
			final int padding2 = ((int) (5.0f * density));

			create.setView(inflate, padding, padding2, padding, padding2);
			create.show();
			return true;
		}

		if (id == R.id.menu_filters)
		{
			// Both branches do the same thing: start a mode 1 refresh only when no task is
			// running. A tap during a running load is consumed and starts nothing.
			if (FirewallService.a19() == 0)
			{
				if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)
				{
					loadTask = new RefreshTask(this, 1).execute();
					return true;
				}
			}
			else if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				loadTask = new RefreshTask(this, 1).execute();
				return true;
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public AsyncTask loadTask;
	public Firewall firewall;
	public ViewPager pager;
}
