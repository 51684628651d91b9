// Stand-in for the support library's RecyclerView: a vertical scrolling list that makes one row view per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Every adapter item gets its own row view at once, and views are never reused, unlike the support
 * library, which binds only rows near the screen and recycles their holders.
 */
public class RecyclerView extends ScrollView {

    /**
     * Only getItemOffsets and onDraw exist here; the support library's onDrawOver, which draws
     * above the rows, is not offered.
     */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, b1 state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas canvas, RecyclerView parent, b1 state) {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    final LinearLayout rows;
    private final b1 state = new b1();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private final ArrayList<e1> holders = new ArrayList<>();
    private L0 adapter;
    private S0 layout;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ignored here, whereas the support library uses it to avoid re-measuring the list when the
     * adapter's contents change.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    public void setLayoutManager(S0 layout) {
        this.layout = layout;
        layout.recycler = this;
        requestLayout();
    }

    public S0 getLayoutManager() {
        return layout;
    }

    public void setAdapter(L0 adapter) {
        if (this.adapter != null) {
            this.adapter.a.views.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.a.views.add(this);
        }
        refresh();
    }

    public L0 getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        refresh();
    }

    // Adds a scroll listener.
    public void h(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    // The view holder of a row.
    public e1 C(View child) {
        return ((T0) child.getLayoutParams()).a;
    }

    // Makes every row again from the adapter.
    void refresh() {
        rows.removeAllViews();
        holders.clear();
        int count = adapter == null ? 0 : adapter.a();
        for (int i = 0; i < count; i++) {
            int type = adapter.b(i);
            e1 holder = adapter.e(this, type);
            holder.viewType = type;
            holder.position = i;
            adapter.d(holder, i);
            ViewGroup.LayoutParams source = holder.itemView.getLayoutParams();
            T0 params = source instanceof ViewGroup.MarginLayoutParams
                    ? new T0((ViewGroup.MarginLayoutParams) source)
                    : new T0(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.a = holder;
            holder.itemView.setLayoutParams(params);
            Rect offsets = new Rect();
            for (ItemDecoration decoration : decorations) {
                decoration.getItemOffsets(offsets, holder.itemView, this, state);
                params.leftMargin += offsets.left;
                params.topMargin += offsets.top;
                params.rightMargin += offsets.right;
                params.bottomMargin += offsets.bottom;
            }
            holders.add(holder);
            rows.addView(holder.itemView, params);
        }
    }

    // Binds one row again.
    void rebind(int position) {
        if (position < 0 || position >= holders.size() || adapter.b(position) != holders.get(position).viewType) {
            refresh();
            return;
        }
        adapter.d(holders.get(position), position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layout instanceof LinearLayoutManager && ((LinearLayoutManager) layout).x >= 0) {
            LinearLayoutManager linear = (LinearLayoutManager) layout;
            if (linear.x < rows.getChildCount()) {
                int offset = linear.y == Integer.MIN_VALUE ? 0 : linear.y;
                scrollTo(0, rows.getChildAt(linear.x).getTop() - offset);
            }
            linear.x = -1;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : scrollListeners) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
        super.dispatchDraw(canvas);
    }
}
