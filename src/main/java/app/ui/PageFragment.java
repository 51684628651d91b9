/*
 * Both modes share the same lifecycle steps and differ only in layout, data source, the adapter
 * mode passed to FirewallAdapter (3 or 5) and the number given to the refresh callback (22 or 23).
 * onCreate gets the Firewall and builds the adapter from its log reader. onCreateView wires the
 * RecyclerView and the swipe-refresh layout. refresh() reloads the adapter's items from the same
 * source as onCreate and redraws every row. onDestroy cancels loadTask if one is set.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.L0;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.firewall.worker.AppContext;

import callbacks.CallbackDispatcher;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;

import app.support.ActivityBase;

import fastscroll.FastScroller;

import app.service.ServiceHolder;

import verticalscroll.VerticalFastScroller;

/**
 * One fragment class serves two lists. Mode 0 shows the connection log entries; any other mode shows a
 * snapshot of the history.
 */
public final class PageFragment extends BaseFragment {
   /**
    * Set in onCreate; refresh reads it, so refresh must not run before onCreate.
    */
   public Firewall firewall;
   public RecyclerView recyclerView;
   /**
    * Cancelled in onDestroy when non-null.
    */
   public AsyncTask loadTask;
   public AppContext appCache;
   public SwipeRefreshLayout refreshLayout;
   /**
    * Always built as a FirewallAdapter in onCreate, so other methods cast it back.
    */
   public L0 adapter;
   /**
    * 0 selects the connection list; any other value selects the other list.
    */
   public final int mode;

   public PageFragment(int mode) {
      this.mode = mode;
   }

   @Override
   public final void onAttach(ActivityBase activity) {
      // Both modes do the same thing here: they set called, whether or not a host context is
      // present.
      switch(this.mode) {
         case 0: {
            this.called = true;
            ServiceHolder host = this.host;
            if((host == null ? null : host.context) != null) {
               this.called = true;
            }
            return;
         }
         default: {
            this.called = true;
            ServiceHolder host = this.host;
            if((host == null ? null : host.context) != null) {
               this.called = true;
            }
            return;
         }
      }
   }

   @Override
   public final void onCreate(Bundle savedState) {
      switch(this.mode) {
         case 0:
            super.onCreate(savedState);
            this.firewall = Firewall.install(this.getActivity().getApplicationContext());
            this.appCache = AppContext.getInstance(this.getActivity().getApplicationContext());
            // Mode 0 shows logReader.entries and later code casts the items to LogEntry[].
            this.adapter = new FirewallAdapter(this, this.firewall.logReader.entries, 3);
            return;
         default:
            super.onCreate(savedState);
            this.firewall = Firewall.install(this.getActivity().getApplicationContext());
            this.appCache = AppContext.getInstance(this.getActivity().getApplicationContext());
            // The list shows what snapshot() returned at creation; only refresh calls it again.
            this.adapter = new FirewallAdapter(this, this.firewall.logReader.trafficStats.snapshot(), 5);
            return;
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup group) {
      switch(this.mode) {
         case 0: {
            View view = inflater.inflate(R.layout.fragment_connections, group, false);
            this.recyclerView = (RecyclerView)view.findViewById(R.id.list);
            RecyclerView recycler = this.recyclerView;
            recycler.setHasFixedSize(true);
            recycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            recycler.addItemDecoration(new DividerDecoration(this.getActivity()));
            recycler.setAdapter(this.adapter);
            // long lists get a fast scroller instead of the plain scroll bar
            if(((LogEntry[])((FirewallAdapter)this.adapter).items).length > 100) {
               recycler.setVerticalScrollBarEnabled(false);
               FastScroller scroller = new VerticalFastScroller(this.getActivity());
               int width = this.getResources().getDimensionPixelOffset(R.dimen.scroller_width);
               // Width comes from a dimension, full height, aligned to the parent's right edge.
               RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
               params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               ((ViewGroup)this.recyclerView.getParent().getParent()).addView(scroller, params);
               scroller.setRecyclerView(recycler);
               recycler.h(scroller.getOnScrollListener());
            }

            this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            this.refreshLayout.setOnRefreshListener(new CallbackDispatcher(22, this));
            return view;
         }
         default: {
            View view = inflater.inflate(R.layout.fragment_traffic, group, false);
            this.recyclerView = (RecyclerView)view.findViewById(R.id.list);
            RecyclerView recycler = this.recyclerView;
            recycler.setHasFixedSize(true);
            recycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            recycler.addItemDecoration(new DividerDecoration(this.getActivity()));
            recycler.setAdapter(this.adapter);
            this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            this.refreshLayout.setOnRefreshListener(new CallbackDispatcher(23, this));
            return view;
         }
      }
   }

   @Override
   public final void onDestroy() {
      switch(this.mode) {
         case 0: {
            super.onDestroy();
            AsyncTask task = this.loadTask;
            if(task != null) {
               // cancel(false) does not interrupt a running background step, but by AsyncTask
               // rules onPostExecute will not run for a cancelled task.
               task.cancel(false);
            }
            return;
         }
         default: {
            super.onDestroy();
            AsyncTask task = this.loadTask;
            if(task != null) {
               task.cancel(false);
            }
            return;
         }
      }
   }

   @Override
   public final void onResume() {
      switch(this.mode) {
         case 0:
            // Resuming does not reload the list; new data appears only through refresh.
            this.called = true;
            return;
         default:
            this.called = true;
            return;
      }
   }

   @Override
   public final void refresh() {
      switch(this.mode) {
         case 0: {
            FirewallAdapter listAdapter = (FirewallAdapter)this.adapter;
            // The items are replaced, not merged, and notifyDataSetChanged rebinds every visible
            // row.
            listAdapter.items = this.firewall.logReader.entries;
            listAdapter.notifyDataSetChanged();
            return;
         }
         default:
            ((FirewallAdapter)this.adapter).items = this.firewall.logReader.trafficStats.snapshot();
            ((FirewallAdapter)this.adapter).notifyDataSetChanged();
            return;
      }
   }
}
