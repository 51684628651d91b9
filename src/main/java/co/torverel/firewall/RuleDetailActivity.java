/*
 * Shows the items of one IP or domain rule list and lets the user add, clear, re-sort, filter,
 * import, export and re-download them. onCreate finds the list from the intent extras; if its
 * items are not yet in memory it shows an empty list and starts a BackgroundTask, and otherwise it
 * calls populateList directly. Menu actions edit rule.orderedItems in place, set contentChanged,
 * refresh the adapter through refreshList and notify Firewall of the change. Import and export go
 * through the system document picker with request codes 12 and 13, handled in onActivityResult.
 * Leaving by back or up returns the rule type, name, contentChanged and fromRuleSettings to the
 * caller.
 */
package co.torverel.firewall;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppRefresher;
import app.text.UpNavigator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import menu.MenuHelper;

import app.support.ActivityBase;

import app.ui.AccessRule;
import app.ui.BackgroundTask;
import app.ui.DialogDismissListener;
import app.ui.DividerDecoration;
import app.ui.EditItemClickListener;
import app.ui.EntryComparator;
import app.ui.FirewallAdapter;
import app.ui.NoOpClickListener;
import app.ui.RuleConfig;
import app.ui.RuleDownloadTask;
import app.ui.RuleItem;
import app.ui.SearchListener;

import fastscroll.FastScroller;

import verticalscroll.VerticalFastScroller;

public class RuleDetailActivity extends ActivityBase
{
  /**
   * Compared with rule.subdomainMatching to tell IP lists from domain lists; any other value is
   * treated as a domain list.
   */
  public static final int TYPE_IP = 0;
  private static final int TYPE_DOMAIN = 1;
  public Firewall manager;
  public RuleConfig ruleManager;
  public RecyclerView recyclerView;
  public FirewallAdapter adapter;
  public AccessRule rule;
  public AsyncTask loadTask;
  /**
   * Set by import, add-through-dialog paths and clear, and reported to the caller on back or up
   * navigation.
   */
  public boolean contentChanged = false;
  /**
   * Copied from the launching intent and passed back unchanged in the result extras.
   */
  public boolean fromRuleSettings;
  public MenuItem searchItem;
  /**
   * When true, the adapter shows a filtered copy rather than rule.orderedItems, so refreshList
   * must rebuild the copy.
   */
  public boolean filterActive = false;
  /**
   * Set by populateList so that a menu created after loading finishes enables search; populateList
   * also enables searchItem if the menu already exists, which covers either order.
   */
  public boolean menuReady = false;

  /**
   * Lower-cases and trims the query, then keeps the items that contain it as a substring, in the
   * list's own order. The adapter is given a new list, so rule.orderedItems itself is never
   * filtered.
   */
  public static void filterList(RuleDetailActivity activity, String filter)
  {
    if (filter != null)
      filter = filter.toLowerCase().trim();

    ArrayList filteredList = new ArrayList();
    if ((filter == null) || (filter.equals("")))
    {
      activity.adapter.items = filteredList;
      activity.adapter.notifyDataSetChanged();
      return;
    }

    // A query " Ads " becomes "ads" and keeps "tracker.ads.test", but not "Ads.test" if items are
    // stored with capitals, since only the query is lower-cased.
    for (String val : activity.rule.orderedItems)
      if (val.contains(filter))
        filteredList.add(val);

    activity.adapter.items = filteredList;
    activity.adapter.notifyDataSetChanged();
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
    // Export result: each item is written on its own line in orderedItems order.
    if ((requestCode == 13) && (resultCode == RESULT_OK))
    {
      Uri uri = resultData.getData();
      Objects.toString(uri);
      BufferedWriter writer = null;
      try
      {
        OutputStream stream = getContentResolver().openOutputStream(uri);
        // A null stream from the resolver is reported as a save error without throwing.
        if (stream != null)
        {
          writer = new BufferedWriter(new OutputStreamWriter(stream));
          for (String item : rule.orderedItems)
          {
            writer.write(item);
            writer.newLine();
          }
          Toast.makeText(getApplicationContext(), R.string.file_save_successful, Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(getApplicationContext(), R.string.error_saving_file, Toast.LENGTH_LONG).show();
        }
      }
      catch (IOException ex)
      {
        Toast.makeText(getApplicationContext(), getString(R.string.error_saving_file) + " - " + ex, Toast.LENGTH_LONG).show();
      }
      finally
      {
        // Closing the BufferedWriter also flushes it; a failure at this point is ignored.
        if (writer != null)
          try
          {
            writer.close();
          }
          catch (IOException ex)
          {
            // nothing left to report
          }
      }
    }
    else if ((requestCode == 12) && (resultCode == RESULT_OK))
    {
      // Import result: lines are cleaned and checked against the list type before they are added.
      Uri uri = resultData.getData();
      Objects.toString(uri);
      BufferedReader reader = null;
      try
      {
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream == null)
          throw new FileNotFoundException();
        reader = new BufferedReader(new InputStreamReader(stream));
        boolean added = false;
        for (String line; (line = reader.readLine()) != null; )
        {
          // Anything from '#' on is dropped and the rest trimmed, so "ads.test  # note" becomes
          // "ads.test" and a comment-only line is skipped.
          int idx = line.indexOf('#');
          if (idx != -1)
            line = line.substring(0, idx);

          line = line.trim();
          if (line.length() == 0)
            continue;

          // IP lists accept only lines that pass isIpCidr, and domain lists only those that pass
          // isDomain; other lines are skipped silently.
          if (rule.subdomainMatching == TYPE_IP)
          {
            if ((RuleConfig.isIpCidr(line)) && (rule.addItem(line)))
              added = true;
            continue;
          }

          if ((RuleConfig.isDomain(line)) && (rule.addItem(line)))
            added = true;
        }
        // added is true when at least one addItem call returned true; only then is the list
        // refreshed and Firewall notified.
        if (added)
        {
          this.contentChanged = true;
          refreshList();
          ((TextView) findViewById(R.id.last_modification_time)).setText(rule.toString());
          Firewall.install(getApplicationContext()).notifyConfigChanged("rule_item_change");
        }
        // The success toast appears whenever reading finished, even if no line was added.
        Toast.makeText(getApplicationContext(), R.string.import_successful, Toast.LENGTH_LONG).show();
      }
      catch (FileNotFoundException ex)
      {
        uri.toString();
        Toast.makeText(getApplicationContext(), R.string.error_reading_file, Toast.LENGTH_LONG).show();
      }
      catch (IOException ex)
      {
        uri.toString();
        Toast.makeText(getApplicationContext(), getString(R.string.error_reading_file) + " - " + ex, Toast.LENGTH_LONG).show();
      }
      finally
      {
        if (reader != null)
          try
          {
            reader.close();
          }
          catch (IOException ex)
          {
            // nothing left to report
          }
      }
    }
    // Every request code, including unhandled ones, is passed on to the superclass.
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  /**
   * Returns the same extras as up navigation so the caller can reload the list that was shown.
   */
  @Override
  public void onBackPressed()
  {
    Intent data = new Intent();
    data.putExtra("rule_type", rule.subdomainMatching);
    data.putExtra("rule_name", rule.name);
    data.putExtra("content_changed", contentChanged);
    data.putExtra("from_rulesettingsActivity", fromRuleSettings);
    setResult(RESULT_OK, data);
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rule_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null)
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // A missing rule store, rule_type extra or matching list each send the user to AppRefresher
    // and stop setup.
    manager = Firewall.install(getApplicationContext());
    ruleManager = manager.ruleStore;
    if (ruleManager == null)
    {
      AppRefresher.refresh(this);
      return;
    }

    int type = getIntent().getIntExtra("rule_type", -1);
    String listName = getIntent().getStringExtra("rule_name");
    if (type == -1)
    {
      AppRefresher.refresh(this);
      return;
    }

    // rule_type selects which lookup is used, so an IP list and a domain list may share a name.
    rule = ((type == TYPE_IP) ? ruleManager.findIpList(listName)
        : ruleManager.findDomainList(listName));
    if (rule == null)
    {
      AppRefresher.refresh(this);
      return;
    }
    setTitle(RuleItem.capitalizeWords(rule.name));

    fromRuleSettings = getIntent().getBooleanExtra("from_rulesettingsActivity", false);

    ((TextView) findViewById(R.id.name)).setText(RuleItem.capitalizeWords(rule.name));
    ((TextView) findViewById(R.id.last_modification_time)).setText(rule.toString());
    recyclerView = ((RecyclerView) findViewById(R.id.rule_items));
    // Without the list view nothing further is set up, and rule stays set for the menu code.
    if (recyclerView == null)
      return;

    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    DividerDecoration divider = new DividerDecoration(0);
    divider.divider = getDrawable(R.drawable.divider);
    recyclerView.addItemDecoration(divider);
    // The empty adapter keeps the screen usable while BackgroundTask loads; loadTask keeps the
    // handle so onDestroy can cancel it.
    if (!rule.isInitialized())
    {
      adapter = new FirewallAdapter(this, new ArrayList(0), 4);
      recyclerView.setAdapter(adapter);
      loadTask = new BackgroundTask(4, this).execute(new Void[0]);
      return;
    }
    populateList();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // A list with a note gets the menu that includes the update action, which reads the note as a
    // download URL.
    if (rule.note == null)
      getMenuInflater().inflate(R.menu.rule_detail_list, menu);
    else
      getMenuInflater().inflate(R.menu.rule_detail_list_updatable, menu);
    searchItem = menu.findItem(R.id.list_filter);
    // Search stays disabled until populateList has run.
    if (this.menuReady)
      searchItem.setEnabled(true);
    SearchView searchView = (SearchView) MenuHelper.getActionView(searchItem);
    searchView.setOnQueryTextListener(new SearchListener(this));
    MenuHelper.setExpandListener(searchItem, new SearchListener(this));
    return true;
  }

  @Override
  public void onDestroy()
  {
    // cancel(false) does not interrupt a running task; it only marks it cancelled.
    if (loadTask != null)
      loadTask.cancel(false);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // Until BackgroundTask has read the items, only up navigation works.
    if (id != android.R.id.home && !rule.isInitialized())
      return true;
    // The result is set on this activity and the same extras are put on the up intent, so the
    // parent gets them either way.
    if (id == android.R.id.home)
    {
      Intent resultIntent = new Intent();
      resultIntent.putExtra("content_changed", contentChanged);
      resultIntent.putExtra("rule_type", rule.subdomainMatching);
      resultIntent.putExtra("rule_name", rule.name);
      resultIntent.putExtra("from_rulesettingsActivity", fromRuleSettings);
      setResult(RESULT_OK, resultIntent);

      Intent upIntent = UpNavigator.impl.getUpIntent(this);
      upIntent.putExtra("content_changed", contentChanged);
      upIntent.putExtra("rule_type", rule.subdomainMatching);
      upIntent.putExtra("rule_name", rule.name);
      upIntent.putExtra("from_rulesettingsActivity", fromRuleSettings);
      navigateUpTo(upIntent);
      return true;
    }
    else if (id == R.id.add_item)
    {
      // index -1 and a null old value put showEditDialog in add mode.
      if (rule.subdomainMatching == TYPE_IP)
        showEditDialog(TYPE_IP, R.string.add_item, R.layout.dialog_add_ip, -1, null);
      else
        showEditDialog(TYPE_DOMAIN, R.string.add_domain, R.layout.dialog_add_domain, -1, null);
      return true;
    }
    else if (id == R.id.update)
    {
      // A note that is not a valid URL makes update do nothing.
      String listUrl = rule.note;
      if (listUrl != null)
        try
      {
        URL url = new URL(listUrl);
        // A new download starts only when no task is running; the URL's host is passed to
        // RuleDownloadTask along with the full note.
        if ((loadTask == null ) || (loadTask.getStatus() != AsyncTask.Status.RUNNING))
        {
          listUrl = url.getHost();
          loadTask = new RuleDownloadTask(this, listUrl).execute(new String[] { rule.note });
        }
      }
      catch (MalformedURLException ex)
      {
        return true;
      }
      return true;
    }
    else if (id == R.id.import_)
    {
      // Opens any openable document; the result arrives in onActivityResult with request code 12.
      Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
      intent.setType("*/*");
      intent.addCategory("android.intent.category.OPENABLE");
      try
      {
        startActivityForResult(intent, 12);
        return true;
      }
      catch (ActivityNotFoundException ex)
      {
        Toast.makeText(this, R.string.error_no_api19, Toast.LENGTH_SHORT).show();
        return true;
      }
    }
    else if (id == R.id.export)
    {
      Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
      intent.setType("*/*");
      intent.addCategory("android.intent.category.OPENABLE");
      // The suggested file name lower-cases the list name and turns each run of non-word
      // characters into one underscore: "My Block List!" becomes "domain_my_block_list_.txt".
      if (rule.subdomainMatching == TYPE_IP)
        intent.putExtra("android.intent.extra.TITLE", "ip_" + rule.name.toLowerCase().replaceAll("\\W+", "_") + ".txt");
      else
        intent.putExtra("android.intent.extra.TITLE", "domain_" + rule.name.toLowerCase().replaceAll("\\W+", "_") + ".txt");
      try
      {
        startActivityForResult(intent, 13);
        return true;
      }
      catch (ActivityNotFoundException ex)
      {
        Toast.makeText(this, R.string.error_no_api19, Toast.LENGTH_SHORT).show();
        return true;
      }
    }
    else if (id == R.id.clear)
    {
      // Clearing an empty list changes nothing and returns at once.
      if (rule.itemCount == 0)
        return true;

      rule.clear();
      this.contentChanged = true;
      refreshList();
      ((TextView) findViewById(R.id.last_modification_time)).setText(rule.toString());
      Firewall.install(getApplicationContext()).notifyConfigChanged("rule_item_change");
    }
    else if (id == R.id.resort)
    {
      // The list is sorted in place with an IP or a domain comparator, and Firewall is told the
      // order changed.
      if (rule.subdomainMatching == TYPE_IP)
        Collections.sort(rule.orderedItems, new EntryComparator(6));
      else
        Collections.sort(rule.orderedItems, new EntryComparator(7));
      refreshList();
      Firewall.install(getApplicationContext()).notifyConfigChanged("rule_item_resort");
    }

    return super.onOptionsItemSelected(item);
  }

  // While filtering, the adapter holds a filtered copy, which is made again from the search text.
  private void refreshList()
  {
    if (filterActive)
      filterList(this, ((SearchView) MenuHelper.getActionView(searchItem)).getQuery().toString());
    else
      this.adapter.notifyDataSetChanged();
  }

  /**
   * Called once the rule's items are in memory; it binds them, enables search and marks the menu
   * ready.
   */
  public void populateList()
  {
    // The adapter wraps rule.orderedItems itself, so later in-place edits appear after
    // notifyDataSetChanged.
    adapter = new FirewallAdapter(this, rule.orderedItems, 4);
    recyclerView.setAdapter(adapter);

    if (searchItem != null)
      searchItem.setEnabled(true);

    // Lists over 100 items swap the normal scrollbar for a fast scroller added next to the
    // RecyclerView.
    if(rule.orderedItems.size() > 100)
    {
      recyclerView.setVerticalScrollBarEnabled(false);

      FastScroller scroller = new VerticalFastScroller(this);
      // The scroller is scroller_width wide, fills the height and sits on the right below
      // scrollTarget; the parent must be a RelativeLayout for the cast below.
      android.widget.RelativeLayout.LayoutParams scrollerLayout =
          new android.widget.RelativeLayout.LayoutParams(
              getResources().getDimensionPixelOffset(R.dimen.scroller_width),
              RelativeLayout.LayoutParams.MATCH_PARENT);
      scrollerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      scrollerLayout.addRule(RelativeLayout.BELOW, R.id.scrollTarget);
      ((RelativeLayout) recyclerView.getParent()).addView(scroller, scrollerLayout);

      scroller.setRecyclerView(recyclerView);
      recyclerView.h(scroller.getOnScrollListener());
    }

    this.menuReady = true;
  }

  public void showEditDialog(int type, int titleRes, int layoutRes,
                             int index, String oldValue)
  {
    View itemView = getLayoutInflater().inflate(layoutRes, null);
    // A null oldValue means add; otherwise the fields are pre-filled with the value being edited.
    boolean add = true;
    if (oldValue != null)
    {
      add = false;
      if (type == TYPE_IP)
      {
        int idx = oldValue.indexOf('/');
        if (idx == -1)
        {
          ((EditText) itemView.findViewById(R.id.address)).setText(oldValue);
          ((EditText) itemView.findViewById(R.id.netmask)).setText("32");
        }
        else
        {
          ((EditText) itemView.findViewById(R.id.address)).setText(oldValue.substring(0, idx));
          ((EditText) itemView.findViewById(R.id.netmask)).setText(oldValue.substring(idx + 1));
        }
      }
      else
      {
        ((EditText) itemView.findViewById(R.id.value)).setText(oldValue);
      }
    }

    // The builder's listeners are placeholders; the positive one is replaced after show().
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(titleRes)
        .setPositiveButton(R.string.okay, new NoOpClickListener(11))
        .setNegativeButton(android.R.string.cancel, new NoOpClickListener(10))
        .create();

    // Spacing is in dp: at density 2.0 it is 38 px left, 10 top and bottom, and 28 right, with
    // fractions truncated.
    float density = getResources().getDisplayMetrics().density;
    int lrpadding = (int) (19 * density);
    int tbpadding = (int) (5 * density);
    dialog.setView(itemView, lrpadding, tbpadding, (int) (14 * density), tbpadding);

    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();
    dialog.setOnDismissListener(new DialogDismissListener(itemView, 2));
    // getButton works only after show() has built the dialog; EditItemClickListener replaces the
    // builder's handler, including its automatic dismiss, so it decides when the dialog closes.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(
            new EditItemClickListener(this, type, itemView, add, oldValue, index, dialog));
  }
}
