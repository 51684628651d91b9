// Stand-in for the support library's RecyclerView.ViewHolder: a row view and its adapter position.
package android.support.v7.widget;

import android.view.View;

public abstract class e1 {
    public final View itemView;
    int position = -1;
    int viewType;

    public e1(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Returns the stored field as it is; the support library's ViewHolder asks its RecyclerView
     * and gives NO_POSITION while adapter updates are pending.
     */
    public final int getAdapterPosition() {
        return position;
    }

    // The row's position in the list.
    public final int c() {
        return position;
    }
}
