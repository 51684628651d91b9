/*
 * Holds the views of one traffic row and makes the whole row the click target. The constructor
 * gives the row the theme's touch background without losing its padding, then registers itself as
 * the click listener. onClick maps the tapped row back to the TrafficTotals the adapter shows and
 * opens the detail screen for its uid.
 */
package app.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.torverel.firewall.AppDetailActivity;

/**
 * Clickable row for one uid's traffic. A tap opens AppDetailActivity for that uid.
 */
public final class UidTrafficViewHolder extends e1 implements View.OnClickListener {

	public final FirewallAdapter owner;

	public final ImageView icon;
	public final TextView title;
	public final TextView subtitle;
	public final TextView detail;
	public final TextView extra;

	public UidTrafficViewHolder(FirewallAdapter owner, View itemView, ImageView icon,
							TextView title, TextView subtitle, TextView detail, TextView fallback) {
		super(itemView);
		this.owner = owner;
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.detail = detail;
		extra = fallback;
		itemView.setClickable(true);
		// Padding is read before the background is set and reapplied after, because setting a
		// background resource can replace the view's padding.
		int paddingLeft = itemView.getPaddingLeft();
		int paddingTop = itemView.getPaddingTop();
		int paddingRight = itemView.getPaddingRight();
		int paddingBottom = itemView.getPaddingBottom();
		// Resolves the theme's selectable item background for touch feedback. The TypedArray is
		// recycled as soon as the id is read.
		TypedArray a = ((PageFragment) owner.owner).getActivity(

		).getApplicationContext(

		).obtainStyledAttributes(
				new int[] { android.R.attr.selectableItemBackground });
		// The id is 0 when the theme lacks the attribute, and setBackgroundResource(0) then clears
		// the background.
		int backgroundResource = a.getResourceId(0, 0);
		a.recycle();
		itemView.setBackgroundResource(backgroundResource);
		itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// The position is not stored; onClick reads it when the tap happens, so a reused holder
		// looks up whichever row it shows at that moment.
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// owner.items must be a TrafficTotals array in the same order as the adapter positions.
		TrafficTotals totals = ((TrafficTotals[]) owner.items)[getAdapterPosition()];
		// owner.owner must be a PageFragment, both here and in the constructor; the detail screen
		// is started from that fragment.
		PageFragment fragment = ((PageFragment) owner.owner);
		Intent intent = new Intent(fragment.getActivity(), AppDetailActivity.class);
		// The detail screen receives nothing but this uid, under the key "uid".
		intent.putExtra("uid", totals.uid);
		fragment.startActivity(intent);
	}
}
