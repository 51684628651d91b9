// Stand-in for the fast-scroller library's base: a bar beside a RecyclerView that follows and drives its scrolling.
package fastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class FastScroller extends View {
    protected RecyclerView recyclerView;
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    public FastScroller(Context context) {
        super(context);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        invalidate();
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }
}
