/*
 * Row holder for one connection log entry in PageFragment's list. A tap opens AppDetailActivity
 * for that entry, passing the entry's appId as "uid" and its formatted address as "ip". The
 * adapter's items must be a LogEntry[], as in PageFragment mode 0.
 */
package app.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.torverel.firewall.AppDetailActivity;

public final class UidViewHolder extends e1 implements View.OnClickListener {
   public final FirewallAdapter adapter;
   public final ImageView iconView;
   public final TextView timeView;
   public final TextView connectionView;
   public final TextView addressView;
   public final TextView trafficInView;
   public final TextView trafficOutView;
   public final TextView appNameView;
   public final TextView detailView;

   public UidViewHolder(FirewallAdapter adapter, View view, ImageView iconView, TextView timeView, TextView connectionView, TextView addressView, TextView trafficInView, TextView trafficOutView, TextView appNameView, TextView detailView) {
      super(view);
      this.adapter = adapter;
      this.iconView = iconView;
      this.timeView = timeView;
      this.connectionView = connectionView;
      this.addressView = addressView;
      this.trafficInView = trafficInView;
      this.trafficOutView = trafficOutView;
      this.appNameView = appNameView;
      this.detailView = detailView;
      view.setClickable(true);
      // Padding is saved and restored around setBackgroundResource, because the background
      // drawable can replace the view's padding.
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();
      // The fragment must be attached, since the theme attribute is resolved through
      // getActivity().
      TypedArray attributes = ((PageFragment)adapter.owner).getActivity().getApplicationContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      int background = attributes.getResourceId(0, 0);
      attributes.recycle();
      view.setBackgroundResource(background);
      view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      view.setOnClickListener(this);
   }

   @Override
   public final void onClick(View view) {
      FirewallAdapter adapter = this.adapter;
      // getAdapterPosition gives the row's current position, so the tap reads whichever entry the
      // row shows now.
      LogEntry entry = ((LogEntry[])adapter.items)[this.getAdapterPosition()];
      PageFragment fragment = (PageFragment)adapter.owner;
      Intent intent = new Intent(fragment.getActivity(), AppDetailActivity.class);
      intent.putExtra("uid", entry.appId);
      intent.putExtra("ip", LogEntry.formatAddress(entry.address));
      fragment.startActivity(intent);
   }
}
