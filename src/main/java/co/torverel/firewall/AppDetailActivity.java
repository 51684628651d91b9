/*
 * Shows the traffic recorded for one app uid and offers dialogs about blocking its hosts. onCreate
 * checks the rule store, the uid extra and the "default_block" list in turn, and sends the user to
 * AppRefresher or simply returns when one is missing. It then folds the uid's per-key log stats
 * into one row per distinct set of host names, sorts the rows and hands them to a FirewallAdapter.
 * An optional "ip" extra selects the first matching row as the highlight. Firewall.loadCount is
 * raised in onCreate and lowered in onDestroy, so the two must stay balanced across every exit
 * path.
 */
package co.torverel.firewall;

import app.firewall.worker.AppContext;
import base.DialogBuilder;
import app.firewall.worker.AppIconLoader;
import app.firewall.worker.PackageHandler;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppRefresher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import collection.UidStats;

import compat.AlertController;
import compat.AlertParams;
import compat.DialogHolder;
import app.support.ActivityBase;

import app.ui.AppInfo;
import app.ui.ChoiceClickListener;
import app.ui.ConnectionStats;
import app.ui.DialogClickListener;
import app.ui.DialogDismissListener;
import app.ui.DividerDecoration;
import app.ui.FirewallAdapter;
import app.ui.LogEntry;
import app.ui.LogReader;
import app.ui.AccessRule;
import app.ui.NoOpClickListener;
import ui.PackageClickListener;

public class AppDetailActivity extends ActivityBase
{
  /**
   * onDestroy dereferences this without a check, which is why onCreate assigns it before its first
   * possible return.
   */
  public Firewall manager;
  /**
   * The domain list named "default_block"; onCreate reads its content from the app's files
   * directory when it is not yet initialized.
   */
  public AccessRule defaultRule;

  /**
   * Index into the sorted listItems array, or -1 when the "ip" extra is absent or matches no row.
   */
  public int highlightPosition;
  public RecyclerView recyclerView;
  public FirewallAdapter adapter;
  public ColorStateList titleColors;

  /**
   * Builds the dialog through the compat DialogBuilder, shows msg in the value field of the
   * add-domain layout, then attaches view spacing and the real button handler to the controller.
   */
  public static void showInfoDialog(final AppDetailActivity activity, String msg)
  {
    View view = activity.getLayoutInflater().inflate(R.layout.dialog_add_domain, null);
    ((TextView) view.findViewById(R.id.value)).setText(msg);
    DialogBuilder builder = new DialogBuilder(activity);
    AlertParams params = builder.params;
    params.title = params.context.getText(R.string.block_details);
    params.positiveButtonText = params.context.getText(R.string.okay);
    params.positiveButtonListener = new NoOpClickListener(7);
    params.negativeButtonText = params.context.getText(android.R.string.cancel);
    params.negativeButtonListener = new NoOpClickListener(6);
    DialogHolder dialog = builder.create();

    // Spacing is given in dp and converted to pixels with truncation: at density 2.0 it is 38
    // left, 28 right, 10 top and bottom; at 1.5 it is 28, 21, 7 and 7.
    float density = activity.getResources().getDisplayMetrics().density;
    int tbpadding = (int) (5 * density);
    AlertController controller = dialog.controller;
    controller.view = view;
    controller.viewSpacingSpecified = true;
    controller.viewSpacingLeft = (int) (19 * density);
    controller.viewSpacingTop = tbpadding;
    controller.viewSpacingRight = (int) (14 * density);
    controller.viewSpacingBottom = tbpadding;

    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();

    // The positive button's listener is set only after show(), replacing the one given through
    // params, so DialogClickListener decides what a click does.
    dialog.setOnDismissListener(new DialogDismissListener(view, 1));
    controller.positiveButton.setOnClickListener(
        new DialogClickListener(activity, view, dialog, 1));
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null)
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    manager = Firewall.install(getApplicationContext());
    // Paired with the decrement in onDestroy, which also runs after the early return below.
    manager.loadCount++;
    // Without a loaded rule store nothing on this screen can be built, so the app is refreshed
    // instead.
    if (manager.ruleStore == null)
    {
      AppRefresher.refresh(this);
      return;
    }

    // A missing uid leaves the screen with only its toolbar.
    int uid = getIntent().getIntExtra("uid", -1);
    if (uid == -1)
      return;

    defaultRule = manager.ruleStore.findDomainList("default_block");
    if (defaultRule == null)
      return;

    // A read failure is reported and the app refreshed, because the screen must not show a
    // half-loaded default list.
    if (!defaultRule.isInitialized())
    {
      try
      {
        manager.ruleStore.readRuleContent(getFilesDir().getAbsolutePath(), defaultRule);
      }
      catch (IOException ex)
      {
        Toast.makeText(this.getApplicationContext(), R.string.error_reading_rule_file, Toast.LENGTH_LONG).show();
        AppRefresher.refresh(this);
        return;
      }
    }

    LogReader log = manager.logReader;
    // Log entries are loaded on first use and then reused from the shared LogReader.
    if (log.entries == null)
      log.loadEntries(manager);

    // A uid with no recorded traffic gets an empty UidStats, so the list below ends up empty.
    UidStats uidStats = (UidStats) log.uidMap.get(uid);
    if (uidStats == null)
      uidStats = new UidStats();

    // Rows are keyed by the set of host names, so key order does not matter: hosts "a.test,b.test"
    // and "b.test,a.test" give equal HashSets and merge into one row.
    HashMap<Set<String>, ConnectionStats> groupedStats = new HashMap();
    for (int i = 0; ; i++)
    {
      // the stats array is compacted lazily before each read
      if (uidStats.garbage)
        uidStats.gc();
      if (i >= uidStats.size)
        break;

      if (uidStats.garbage)
        uidStats.gc();
      long id = uidStats.keys[i];

      // Keys with no host list all map to the empty set, so they merge into a single row.
      String hosts = FirewallService.getHostList(id);
      Set<String> hostSet;
      if (hosts != null)
        hostSet = new HashSet(Arrays.asList(hosts.split(",")));
      else
        hostSet = new HashSet();

      // The first key seen for a host set creates the row; later keys with the same set only add
      // to its totals.
      ConnectionStats stats = groupedStats.get(hostSet);
      if (stats == null)
      {
        stats = new ConnectionStats();
        // The first key seen in a group becomes the group's address.
        stats.address = id;
        stats.hosts = hostSet.toArray(new String[hostSet.size()]);
        groupedStats.put(hostSet, stats);
      }

      if (uidStats.garbage)
        uidStats.gc();
      ConnectionStats uidStat = (ConnectionStats) uidStats.values[i];
      stats.txBytes += uidStat.txBytes;
      stats.rxPackets += uidStat.rxPackets;
      stats.txPackets += uidStat.txPackets;
      stats.rxBytes += uidStat.rxBytes;

      // The merged row keeps the newest lastTime of all its keys.
      if (uidStat.lastTime > stats.lastTime)
        stats.lastTime = uidStat.lastTime;

      // Each key's formatted address is appended, so a row built from two keys reads like "addr1,
      // addr2".
      if (stats.addresses == null)
        stats.addresses = LogEntry.formatAddress(uidStat.address);
      else
        stats.addresses += (", " + LogEntry.formatAddress(uidStat.address));

      // Zero counts as unset and takes the first key's value; any later key with a different value
      // turns the row's value into 3. For example, keys with 1 and then 2 give 3.
      if (stats.netType == 0)
        stats.netType = uidStat.netType;
      else if (stats.netType != uidStat.netType)
        stats.netType = 3;
    }

    // Arrays.sort on objects needs ConnectionStats to be Comparable, and the row order follows its
    // compareTo.
    ConnectionStats[] listItems = groupedStats.values().toArray(new ConnectionStats[groupedStats.size()]);
    Arrays.sort(listItems);

    String ip = getIntent().getStringExtra("ip");
    // An ip that matches no row highlights nothing.
    highlightPosition = -1;
    // Matching is a substring test on the row's address text, and the first match in sorted order
    // wins.
    if (ip != null)
    {
      for (int i = 0; i < listItems.length; i++)
      {
        ConnectionStats stats = listItems[i];
        String val = (stats.addresses != null) ? stats.addresses : LogEntry.formatAddress(stats.address);
        if (val.contains(ip))
        {
          highlightPosition = i;
          break;
        }
      }
    }

    String label;
    String packageName;
    // With no AppInfo the label comes from the uid, and packageName becomes the literal string
    // "null", which the info-button check below tests for.
    AppInfo app = manager.getAppInfoByUid(uid);
    if (app == null)
    {
      label = AppInfo.labelForUid(uid);
      packageName = "null";
    }
    else
    {
      label = app.displayName();
      packageName = app.packageName;
    }
    setTitle(label);

    ((TextView) findViewById(R.id.title)).setText(label);
    ((TextView) findViewById(R.id.package_name)).setText(packageName);
    titleColors = ((TextView) findViewById(R.id.title)).getTextColors();

    AppContext context = AppContext.getInstance(getApplicationContext());
    // The system default icon is used when there is no app or its icon id is 0; otherwise the icon
    // is loaded from the package URI.
    if ((app == null) || (app.icon == 0))
    {
      ((ImageView) findViewById(R.id.icon)).setImageResource(android.R.drawable.sym_def_app_icon);
    }
    else
    {
      Uri uri = PackageHandler.packageUri(app.packageName);
      new AppIconLoader(context, uri).into((ImageView) findViewById(R.id.icon));
    }

    recyclerView = (RecyclerView) findViewById(R.id.list);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    DividerDecoration divider = new DividerDecoration(0);
    divider.divider = getDrawable(R.drawable.divider);
    recyclerView.addItemDecoration(divider);

    // The adapter reads the same sorted array that highlightPosition indexes, so the two stay in
    // step.
    adapter = new FirewallAdapter(this, listItems, 2);
    recyclerView.setAdapter(adapter);
    // Only runs when a row matched; it passes highlightPosition and the list_spacing offset to the
    // layout manager.
    if (highlightPosition != -1)
    {
      LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
      int offset = getResources().getDimensionPixelOffset(R.dimen.list_spacing);
      layout.x = this.highlightPosition;
      layout.y = offset;
      if (layout.z != null)
        layout.z.a = -1;
      layout.e0();
    }

    // Only real, non-virtual packages get a clickable info button; everything else hides the info
    // indicator.
    if ((!packageName.equals("null")) && (app != null) && (!app.isVirtual))
    {
      View infoButton = findViewById(R.id.info_button);
      // The padding is saved first because setting a background drawable can replace the view's
      // padding; it is put back right after.
      int paddingLeft = infoButton.getPaddingLeft();
      int paddingTop = infoButton.getPaddingTop();
      int paddingRight = infoButton.getPaddingRight();
      int paddingBottom = infoButton.getPaddingBottom();

      // Resolves the theme's selectableItemBackground to a resource id; the TypedArray is recycled
      // once the id is read.
      TypedArray styledAttributes = obtainStyledAttributes(
          new int[] { android.R.attr.selectableItemBackground });
      int resId = styledAttributes.getResourceId(0, 0);
      styledAttributes.recycle();

      infoButton.setBackgroundResource(resId);
      infoButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      infoButton.setOnClickListener(new PackageClickListener(this, packageName));
    }
    else
    {
      findViewById(R.id.info_indicator).setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.app_detail, menu);
    return true;
  }

  @Override
  public void onDestroy()
  {
    // Runs even after an early return in onCreate, so the increment made there is always undone.
    manager.loadCount -= 1;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The help item shows the clear-confirmation text with a single OK button.
    if (item.getItemId() == R.id.help)
    {
      new AlertDialog.Builder(this)
          .setTitle(R.string.clear)
          .setMessage(R.string.confirm_clear)
          .setPositiveButton(android.R.string.ok, new NoOpClickListener(9))
          .create()
          .show();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Asks for confirmation before creating a block entry named name; ChoiceClickListener handles
   * the OK press.
   */
  public void showConfirmDialog(String name)
  {
    DialogBuilder builder = new DialogBuilder(this);
    AlertParams params = builder.params;
    params.title = params.context.getText(R.string.confirm_block_creation);
    params.message = name;
    params.positiveButtonText = params.context.getText(R.string.ok_create);
    params.positiveButtonListener = new ChoiceClickListener(this, name, 1);
    params.negativeButtonText = params.context.getText(android.R.string.cancel);
    params.negativeButtonListener = new NoOpClickListener(8);
    builder.create().show();
  }
}
