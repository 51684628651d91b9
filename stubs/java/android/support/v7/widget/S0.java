// Stand-in for the support library's RecyclerView.LayoutManager.
package android.support.v7.widget;

import android.view.View;

public abstract class S0 {
    RecyclerView recycler;

    // The row views on screen.
    public int getChildCount() {
        // Counts every row, since every adapter item has a row view, whereas the support library
        // counts only the views attached near the screen.
        return recycler == null ? 0 : recycler.rows.getChildCount();
    }

    public View getChildAt(int index) {
        return recycler.rows.getChildAt(index);
    }
}
