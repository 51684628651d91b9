/*
 * Turns touches on a TextView into link clicks. A press selects the clickable span under the
 * finger, a release over a span fires its onClick, and every other event goes to the default Touch
 * scrolling handler.
 */
package app.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableLinkMovement extends LinkMovementMethod {
    public static ClickableLinkMovement instance;

    /*
    터치 위치의 첫 ClickableSpan을 누르면 선택하고 떼면 onClick()을 호출하는 터치 핸들러이다.
     */
    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are relative to the view, so padding is subtracted and scroll
            // added to get layout coordinates; e.g. x 50 with left padding 10 and scrollX 30 gives
            // 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // The point maps to a line and then to a character offset; only spans covering that
            // offset count, and the first one returned wins when spans overlap.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Returning true consumes both press and release so they are not handled as
                // ordinary touches.
                return true;
            } else {
                // Away from any link the selection is cleared and Touch still gets the event for
                // scrolling, but false is returned so the widget can handle it too.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }
}
