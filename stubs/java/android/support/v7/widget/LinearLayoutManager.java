// Stand-in for the support library's LinearLayoutManager: a vertical list; x/y are a pending scroll position and offset.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends S0 {

    public static class SavedState {
        public int a = -1;
    }

    public int x = -1;
    public int y = Integer.MIN_VALUE;
    public SavedState z;

    /**
     * The context is ignored, and the list is always vertical; there is no orientation choice as
     * in the support library.
     */
    public LinearLayoutManager(Context context) {
    }

    // Asks for a layout, which scrolls to the pending position.
    public void e0() {
        if (recycler != null) {
            recycler.requestLayout();
        }
    }
}
