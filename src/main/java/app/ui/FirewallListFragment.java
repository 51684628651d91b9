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

import co.torverel.firewall.Ik;

import java.util.ArrayList;

/**
 * Shows dnsConfig.records through FirewallAdapter viewType 0.
 */
public final class FirewallListFragment extends l0
 {
   public Ik firewall;
   public FirewallAdapter adapter;
   public SwipeRefreshLayout swipeRefresh;
   public AsyncTask loadTask;
   public RecyclerView recyclerView;

   @Override
   public final void j(s.j_2 activity) {
      C = true;
      f.k_2 host = q;
      if ((host == null ? null : host.d) == null) {
         return;
      }
      this.C = true;
   }

   @Override
   public final void k(Bundle savedInstanceState) {
      super.k(savedInstanceState);
      this.firewall = Ik.install(this.b().getApplicationContext());
      // The adapter exists before l() builds the view, so l() can read its size.
      this.adapter = new FirewallAdapter(this, this.firewall.dnsConfig.records, 0);
   }

   @Override
   public final View l(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(2131427380, container, false);
      this.recyclerView = (RecyclerView)view.findViewById(2131296382);
      this.recyclerView.setHasFixedSize(true);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.b()));
      this.recyclerView.g(new DividerDecoration(this.b()));
      this.recyclerView.setAdapter(this.adapter);
      // long lists get a separate fast-scroll bar instead of the default scrollbar
      if (((ArrayList) this.adapter.items).size() > 100) {
         this.recyclerView.setVerticalScrollBarEnabled(false);
         // The threshold is checked only when the view is created. Later refreshes through t()
         // neither add nor remove the bar.
         N.b_2 scrollBar = new S.a_2(this.b());
         int width = this.f().getDimensionPixelOffset(2131165305);
         // Full height (-1 is MATCH_PARENT) and aligned to the parent's right edge (rule 11). This
         // needs the RecyclerView's grandparent to be a RelativeLayout.
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, -1);
         params.addRule(11);
         ((ViewGroup)this.recyclerView.getParent().getParent()).addView(scrollBar, params);
         scrollBar.setRecyclerView(this.recyclerView);
         this.recyclerView.h(scrollBar.getOnScrollListener());
      }

      this.swipeRefresh = (SwipeRefreshLayout)view.findViewById(2131296477);
      this.swipeRefresh.setOnRefreshListener(new C.n_2(21, this));
      return view;
   }

   @Override
   public final void m() {
      super.m();
      // loadTask may never have started. cancel(false) does not interrupt running work, but
      // onPostExecute is then skipped.
      if (null != this.loadTask) {
         this.loadTask.cancel(false);
      }

   }

   @Override
   public final void n() {
      C = true;
   }

   @Override
   public final void t() {
      FirewallAdapter dnsAdapter = this.adapter;
      dnsAdapter.items = this.firewall.dnsConfig.records;
      dnsAdapter.c();
   }
}
