/*
 * Shows a fixed list of feature entries, taken from a string-array resource, in a RecyclerView
 * with a linear layout, a drawable divider and a FirewallAdapter, and maps the toolbar up button
 * to back navigation.
 */
package co.torverel.firewall;

import android.os.Bundle;
import android.support.v7.widget.L0;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.S0;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.support.ActivityBase;

import app.ui.FirewallAdapter;
import app.ui.DividerDecoration;

public class FeatureListActivity extends ActivityBase {
  public RecyclerView recyclerView;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recycler);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    String[] data = getResources().getStringArray(R.array.increase_feature_item_array);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    // If the layout has no recycler_view, setup stops here and the screen stays empty.
    if (recyclerView == null) {
      return;
    }
    // Declares that item changes never resize the RecyclerView itself, which lets it skip layout
    // passes.
    recyclerView.setHasFixedSize(true);
    S0 layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    DividerDecoration divider = new DividerDecoration(0);
    divider.divider = getDrawable(R.drawable.divider_2);
    recyclerView.addItemDecoration(divider);
    // The adapter receives the resource strings directly; the list does not change after this.
    L0 adapter = new FirewallAdapter(this, data, 1);
    recyclerView.setAdapter(adapter);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem menuItem) {
    // Up goes back through onBackPressed instead of navigating to a parent activity.
    if (menuItem.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }
}
