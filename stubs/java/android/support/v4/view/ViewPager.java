// Stand-in for the support library's ViewPager: makes its adapter's pages and shows the current one.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.pager.PageAdapter;

import java.util.ArrayList;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private final ArrayList<Object> items = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private PageAdapter adapter;
    private int current;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PageAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pagerObserver = null;
            this.adapter.startUpdate(this);
            for (Object item : items) {
                this.adapter.removePage(this, item);
            }
            this.adapter.finishUpdate(this);
        }
        items.clear();
        current = 0;
        this.adapter = adapter;
        if (adapter == null) {
            return;
        }
        adapter.pagerObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                for (Object item : items) {
                    ViewPager.this.adapter.releaseItem(item);
                }
                showCurrent();
            }
        };
        // Every page is made at once: the callers' offscreen limit covers all of them.
        adapter.startUpdate(this);
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.addPage(this, i));
        }
        if (!items.isEmpty()) {
            adapter.setActiveItem(items.get(0));
        }
        adapter.finishUpdate(this);
        showCurrent();
    }

    public PageAdapter getAdapter() {
        return adapter;
    }

    // Every page is kept anyway.
    public void setOffscreenPageLimit(int limit) {
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int position) {
        // Out-of-range positions are ignored here, while the support library's ViewPager clamps
        // them to the first or last page. Listeners are also told when the position is already
        // current, whereas the support library reports onPageSelected only on a real change of
        // page.
        if (adapter == null || position < 0 || position >= items.size()) {
            return;
        }
        current = position;
        adapter.startUpdate(this);
        adapter.setActiveItem(items.get(position));
        adapter.finishUpdate(this);
        showCurrent();
        for (OnPageChangeListener listener : listeners) {
            listener.onPageSelected(position);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrent();
    }

    // Only the current page's view is visible.
    private void showCurrent() {
        if (adapter == null || current >= items.size()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(adapter.isViewFromObject(child, items.get(current)) ? VISIBLE : GONE);
        }
    }
}
