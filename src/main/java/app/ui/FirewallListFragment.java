package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.service.ServiceHolder;
import app.support.ActivityBase;

import callbacks.CallbackDispatcher;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;

import fastscroll.FastScroller;

import verticalscroll.VerticalFastScroller;

import java.util.ArrayList;

/**
 * Shows logReader.records through FirewallAdapter viewType 0.
 */
public final class FirewallListFragment extends BaseFragment
 {
   public Firewall firewall;
   public FirewallAdapter adapter;
   public SwipeRefreshLayout swipeRefresh;
   public AsyncTask loadTask;
   public RecyclerView recyclerView;

   @Override
   public final void onAttach(ActivityBase activity) {
      called = true;
      ServiceHolder host = this.host;
      if ((host == null ? null : host.context) == null) {
         return;
      }
      this.called = true;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.firewall = Firewall.install(this.getActivity().getApplicationContext());
      // The adapter exists before onCreateView() builds the view, so it can read its size.
      this.adapter = new FirewallAdapter(this, this.firewall.logReader.records, 0);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(R.layout.fragment_blocked, container, false);
      this.recyclerView = (RecyclerView)view.findViewById(R.id.list);
      this.recyclerView.setHasFixedSize(true);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
      this.recyclerView.addItemDecoration(new DividerDecoration(this.getActivity()));
      this.recyclerView.setAdapter(this.adapter);
      // long lists get a separate fast-scroll bar instead of the default scrollbar
      if (((ArrayList) this.adapter.items).size() > 100) {
         this.recyclerView.setVerticalScrollBarEnabled(false);
         // The threshold is checked only when the view is created. Later refreshes through refresh()
         // neither add nor remove the bar.
         FastScroller scrollBar = new VerticalFastScroller(this.getActivity());
         int width = this.getResources().getDimensionPixelOffset(R.dimen.scroller_width);
         // Full height and aligned to the parent's right edge. This needs the RecyclerView's
         // grandparent to be a RelativeLayout.
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         ((ViewGroup)this.recyclerView.getParent().getParent()).addView(scrollBar, params);
         scrollBar.setRecyclerView(this.recyclerView);
         this.recyclerView.h(scrollBar.getOnScrollListener());
      }

      this.swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
      this.swipeRefresh.setOnRefreshListener(new CallbackDispatcher(21, this));
      return view;
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // loadTask may never have started. cancel(false) does not interrupt running work, but
      // onPostExecute is then skipped.
      if (null != this.loadTask) {
         this.loadTask.cancel(false);
      }

   }

   @Override
   public final void onResume() {
      called = true;
   }

   @Override
   public final void refresh() {
      this.adapter.items = this.firewall.logReader.records;
      this.adapter.notifyDataSetChanged();
   }
}
