// Stand-in for the support library's SwipeRefreshLayout: a pull down at the top of its child calls the listener.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private ProgressBar progress;
    private boolean refreshing;
    private float downY = -1;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && progress == null) {
            progress = new ProgressBar(getContext());
            addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }
        if (progress != null) {
            progress.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    private boolean atTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    private float distance() {
        return 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The support library ignores touches while the layout is disabled, but this stub never
        // checks isEnabled, so a disabled layout still refreshes on a pull.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = atTop() && !refreshing ? event.getY() : -1;
        }
        // A downward drag that starts at the top is taken over.
        return downY >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - downY > distance() / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = atTop() && !refreshing ? event.getY() : -1;
            return downY >= 0;
        }
        if (action == MotionEvent.ACTION_UP && downY >= 0 && event.getY() - downY > distance()) {
            downY = -1;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        return true;
    }
}
