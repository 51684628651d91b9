/*
 * Lists installed apps with their per-app network rules and lets the user search them, filter by
 * type, run bulk actions and set four default flags through TriStateToggle views. Apps are loaded
 * by an AppLoadTask in loadApps. A request made while the search is open or a load is running is
 * recorded in pendingReload instead. Changes build up in memory: the whitelist set is compared
 * with its saved copy, and rule or flag edits set configDirty. onPause then reports at most one
 * change to the shared Firewall. Like the report screen, this screen adds to Firewall.loadCount on
 * create and takes it off on destroy.
 */
package co.torverel.firewall;

import app.firewall.worker.AppContext;
import app.firewall.worker.MemoryCache;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.ui.AppComparator;
import app.ui.EntryComparator;
import app.ui.AppInfo;
import app.ui.WhitelistAdapter;
import app.ui.AppLoadTask;
import app.ui.DialogButtonListener;
import app.ui.DividerDecoration;
import app.ui.RuleConfig;
import app.ui.SearchMenuListener;
import app.ui.SpinnerFilterListener;

import app.util.AppRefresher;

import java.util.ArrayList;
import java.util.HashSet;

import menu.MenuHelper;

import app.support.ActivityBase;

/**
 * Per-app rule list with search, type filter and bulk actions.
 */
public class WhitelistActivity extends ActivityBase implements View.OnClickListener
{
	/**
	 * Builds the list, loads saved settings, and starts the app load. If the rule store is missing
	 * it calls AppRefresher.refresh and stops.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whitelist);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().T();
			getSupportActionBar().S();
			getSupportActionBar().P();
		}

		recycler = (RecyclerView) findViewById(R.id.list);

		// Returning here leaves firewall null, which is why onDestroy checks it before the
		// decrement.
		if (recycler == null)
			return;

		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new LinearLayoutManager(this));

		final DividerDecoration decoration = new DividerDecoration(2);

		decoration.divider = getDrawable(R.drawable.divider);
		recycler.addItemDecoration(decoration);
		adapter = new WhitelistAdapter(this, new ArrayList<AppInfo>());
		recycler.setAdapter(adapter);

		prefs = getSharedPreferences("aabb", MODE_PRIVATE);
		// Both sets are copies of the stored set, so edits to whitelist leave savedWhitelist as
		// the baseline for onPause.
		whitelist = new HashSet<>(prefs.getStringSet("apps_whitelist", new HashSet<String>()));
		savedWhitelist = new HashSet<>(whitelist);

		firewall = Firewall.install(getApplicationContext());
		// Matched by the decrement in onDestroy, which also runs after the early return below.
		++firewall.loadCount;
		ruleConfig = firewall.ruleStore;

		if (ruleConfig == null)
		{
			AppRefresher.refresh(this);
			return;
		}

		// A missing toggle view or a missing defaultFlags entry throws here and sends the app to
		// AppRefresher.refresh instead.
		try
		{
			((TriStateToggle) findViewById(R.id.tri_state_tcp)).setState(ruleConfig.defaultFlags[0]);
			((TriStateToggle) findViewById(R.id.tri_state_udp)).setState(ruleConfig.defaultFlags[1]);
			((TriStateToggle) findViewById(R.id.tri_state_unix)).setState(ruleConfig.defaultFlags[2]);
			((TriStateToggle) findViewById(R.id.tri_state_virtual)).setState(ruleConfig.defaultFlags[3]);
			findViewById(R.id.tri_state_tcp).setOnClickListener(this);
			findViewById(R.id.tri_state_udp).setOnClickListener(this);
			findViewById(R.id.tri_state_unix).setOnClickListener(this);
			findViewById(R.id.tri_state_virtual).setOnClickListener(this);
		}
		catch (NullPointerException e)
		{
			AppRefresher.refresh(this);
			return;
		}

		spinner = (Spinner) findViewById(R.id.spinner);
		// The type filter starts disabled.
		spinner.setEnabled(false);

		final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_selected, getResources().getStringArray(R.array.app_types));

		adapter1.setDropDownViewResource(R.layout.spinner_dropdown);
		spinner.setAdapter(adapter1);

		spinner.setOnItemSelectedListener(new SpinnerFilterListener(this));

		appContext = AppContext.getInstance(this.getApplicationContext());

		final SharedPreferences sharedPrefs = getSharedPreferences("whitelist_info", MODE_PRIVATE);

		// The info dialog appears on every visit until whitelist_info_shown is stored as true.
		if (!sharedPrefs.getBoolean("whitelist_info_shown", false))
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.whitelisting)
				.setMessage(R.string.whitelisting_info)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.dont_show_again, new DialogButtonListener(1, sharedPrefs)).show();
		}

		loadApps();
	}

	@Override
	public void onClick(final View view)
	{
		final TriStateToggle toggle = (TriStateToggle) view;

		// The state is advanced first, so the value saved below is the new one.
		toggle.cycle();
		int id;
		final int id2 = view.getId();

		// Views map to flag slots 0 to 3 (tcp, udp, unix, virtual); any other id falls back to
		// slot 0.
		id = id2 == R.id.tri_state_tcp ? 0 : id2 == R.id.tri_state_udp ? 1 : id2 == R.id.tri_state_unix ? 2 : id2 == R.id.tri_state_virtual ? 3 : 0;
		ruleConfig.defaultFlags[id] = toggle.getState();
		configDirty = true;
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.whitelist, menu);
		menuItems = new MenuItem[]
			{
				menu.findItem(R.id.menu_deny_all),
				menu.findItem(R.id.menu_unskip_all)
			};

		searchItem = menu.findItem(R.id.menu_search);

		// A reload requested before the menu existed enables the search item.
		if (pendingReload)
			searchItem.setEnabled(true);

		((SearchView) MenuHelper.getActionView(searchItem)).setOnQueryTextListener(new SearchMenuListener(this));
		MenuHelper.setExpandListener(searchItem, new SearchMenuListener(this));
		return true;
	}

	@Override
	public final void onDestroy()
	{
		if (firewall != null)
			--firewall.loadCount;

		if (loadTask != null)
			loadTask.cancel(false);

		final AppContext appContext = AppContext.getInstance(this.getApplicationContext());
		final MemoryCache memoryCache = appContext.memoryCache;

		synchronized (memoryCache)
		{
			// The cache is trimmed to size -1 while holding its monitor, so the trim does not
			// interleave with other code locking the same cache.
			memoryCache.trimToSize(-1);
		}

		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		final ArrayList<AppInfo> apps = this.apps;

		if (id == R.id.menu_block_all)
		{
			for (final AppInfo appInfo : apps)
			{
				final int uid = appInfo.uid;
				final String name = appInfo.packageName;

				// Apps of kind 0, other than this app, get all zeros. Every other app, including
				// this one, gets all ones.
				if (appInfo.kind == 0 && !name.equals(getPackageName()))
				{
					ruleConfig.setAppRoute(uid, new int[]
						{
							0,
							0,
							0,
							0
						}, name);
				}
				else
				{
					ruleConfig.setAppRoute(uid, new int[]
						{
							1,
							1,
							1,
							1
						}, name);
				}
			}

			configDirty = true;
			adapter.notifyDataSetChanged();
			return true;
		}

		if (id == R.id.menu_deny_all)
		{
			for (final AppInfo appInfo : apps)
			{
				// Only kind 1 apps, other than this app, are changed; they get all zeros.
				if (appInfo.kind == 1 && !appInfo.packageName.equals(getPackageName()))
					ruleConfig.setAppRoute(appInfo.uid, new int[]
						{
							0,
							0,
							0,
							0
						}, appInfo.packageName);
			}

			configDirty = true;
			adapter.notifyDataSetChanged();
			return true;
		}

		if (id == R.id.menu_unskip_all)
		{
			for (final AppInfo appInfo : apps)
			{
				if (appInfo.kind == 1 && !appInfo.packageName.equals(getPackageName()))
					ruleConfig.setAppRoute(appInfo.uid, ruleConfig.defaultFlags, appInfo.packageName);
			}

			configDirty = true;
			adapter.notifyDataSetChanged();
			return true;
		}

		if (id == R.id.menu_help)
		{
			final AlertDialog dialog = new AlertDialog.Builder(this).create();

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			final float density = getResources().getDisplayMetrics().density;
			final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_whitelist_help, null);
			final int padding = ((int) (0.0f * density));
			final int padding2 = ((int) (5.0f * density));

			dialog.setView(dialogView, padding, padding2, padding, padding2);
			dialog.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// If both the whitelist and the rules changed, only the whitelist change is reported now.
		// configDirty stays set, so "apps_rule" is reported on a later pause when the whitelist is
		// unchanged.
		if (!whitelist.equals(savedWhitelist))
		{
			Firewall.install(this.getApplicationContext()).notifyConfigChanged("apps_whitelist");
			savedWhitelist = new HashSet<>(whitelist);
		}
		else if (configDirty)
		{
			Firewall.install(this.getApplicationContext()).notifyConfigChanged("apps_rule");
			configDirty = false;
		}
	}

	@Override
	public final void onRestart()
	{
		// The list is expected to hold one entry fewer than getPackageNames(): with 41 names, 40
		// loaded apps means no reload.
		super.onRestart();

		// Reload when the number of installed apps has changed.
		if (apps.size() != (firewall.getPackageNames().size() - 1))
			loadApps();
	}

	public final void loadApps()
	{
		// A call made while the search is open only sets pendingReload; no task is started.
		if (searchActive)
		{
			pendingReload = true;
			return;
		}

		// A running load is never restarted; the new request is only recorded in pendingReload.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			pendingReload = true;
			return;
		}

		final Firewall firewall = Firewall.install(this.getApplicationContext());

		loadTask = new AppLoadTask(this, firewall, 1).execute();
	}

	public boolean pendingReload = false;
	public boolean searchActive = false;
	public RecyclerView recycler;
	public Spinner spinner;
	public MenuItem searchItem;
	public AsyncTask loadTask;

	public SharedPreferences prefs;
	/**
	 * whitelist is the working copy edited on screen; savedWhitelist is the last state reported to
	 * the Firewall.
	 */
	public HashSet<String> whitelist;

	public HashSet<String> savedWhitelist;
	public MenuItem[] menuItems = null;
	public Firewall firewall;

	public final ArrayList<AppInfo> apps = new ArrayList<>();
	public WhitelistAdapter adapter;
	public AppContext appContext;
	public RuleConfig ruleConfig;
	/**
	 * Set by any rule or default-flag change and cleared only when onPause reports "apps_rule".
	 */
	public boolean configDirty = false;
	public final AppComparator comparator = new AppComparator(this);
	public final EntryComparator labelComparator = new EntryComparator(8);

	/**
	 * Fills adapter.apps from apps for a search query.
	 */
	public static void applyFilter(final WhitelistActivity whitelistActivity, String string)
	{
		// The query is lowercased and trimmed. Labels are lowercased before matching, but package
		// names are compared as they are.
		if (string != null)
			string = string.toLowerCase().trim();

		// The shown list is cleared first, so a null or empty query leaves it empty.
		whitelistActivity.adapter.apps.clear();

		if (string == null || string.equals(""))
		{
			whitelistActivity.adapter.notifyDataSetChanged();
			return;
		}

		final SparseIntArray sparseIntArray = new SparseIntArray();
		final ArrayList<AppInfo> apps = whitelistActivity.apps;

		// The first pass collects the uids of matching apps. The second adds every app with a
		// matched uid, in apps order, so an app that shares a uid with a match is shown even if
		// its own names do not match.
		for (final AppInfo appInfo : apps)
		{
			if (appInfo.packageName.contains(string) || appInfo.label.toLowerCase().contains(string))
				sparseIntArray.put(appInfo.uid, 1);
		}

		for (final AppInfo appInfo2 : apps)
		{
			if (sparseIntArray.get(appInfo2.uid, -1) != -1)
				whitelistActivity.adapter.apps.add(appInfo2);
		}

		whitelistActivity.adapter.notifyDataSetChanged();
	}
}
