package app.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.S0;
import android.support.v7.widget.T0;
import android.support.v7.widget.b1;
import android.view.View;

import app.support.ActivityBase;
import co.torverel.firewall.R;

public final class DividerDecoration extends RecyclerView.ItemDecoration {

	public final int style;
	public Drawable divider;

	/**
	 * This constructor uses style 0 and loads the divider drawable. The int constructor leaves
	 * divider null.
	 */
	public DividerDecoration(ActivityBase activity) {
		style = 0;
		divider = activity.getDrawable(R.drawable.divider);
	}

	public DividerDecoration(int style) {
		this.style = style;
	}

	/**
	 * True for the last row or when the next row's toggles are shown. For example, with 5 apps,
	 * position 4 is always true. Style 0 is the plain divider under every row, style 1 reads
	 * AppListAdapter, and every other style reads WhitelistAdapter.
	 */
	public boolean isLastInSection(View view, RecyclerView parent) {
		switch (style) {
			case 0:
				return true;
			default: {
				int pos = parent.C(view).getAdapterPosition();
				WhitelistAdapter adapter = (WhitelistAdapter) parent.getAdapter();
				return pos >= adapter.apps.size() - 1 ||
						!adapter.apps.get(pos + 1).togglesHidden;
			}
			case 1: {
				int pos = parent.C(view).getAdapterPosition();
				AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
				return pos >= adapter.apps.size() - 1 ||
						!adapter.apps.get(pos + 1).togglesHidden;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, b1 state) {
		if (divider == null) {
			return;
		}
		S0 layout = parent.getLayoutManager();
		int right = parent.getWidth() - parent.getPaddingRight();
		// A divider is drawn along the bottom edge of each row that ends a section.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (isLastInSection(child, parent)) {
				divider.setBounds(parent.getPaddingLeft(), child.getBottom() - divider.getIntrinsicHeight(), right, child.getBottom());
				divider.draw(canvas);
			}
		}
	}

	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, b1 state) {
		((T0) view.getLayoutParams()).a.c();
		// Every item gets zero offsets.
		outRect.set(0, 0, 0, 0);
	}
}
