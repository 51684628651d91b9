// Stand-in for the fast-scroller library's vertical scroller: a handle that shows the list's position and can be dragged.
package verticalscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import fastscroll.FastScroller;

public class VerticalFastScroller extends FastScroller {
    private final Paint paint = new Paint();

    public VerticalFastScroller(Context context) {
        super(context);
        paint.setColor(0x99808080);
    }

    // How far the list can scroll, in pixels.
    private int range() {
        View content = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
        return content == null ? 0 : Math.max(0, content.getHeight() - recyclerView.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null || range() == 0) {
            return;
        }
        float handle = 48 * getResources().getDisplayMetrics().density;
        float top = (getHeight() - handle) * recyclerView.getScrollY() / range();
        canvas.drawRect(getWidth() / 4f, top, getWidth() * 3 / 4f, top + handle, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || getHeight() == 0) {
            return false;
        }
        float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        recyclerView.scrollTo(0, (int) (range() * fraction));
        return true;
    }
}
