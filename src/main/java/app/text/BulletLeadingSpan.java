/*
 * Draws a numbered label such as "3." in the left margin of a paragraph and reserves margin width
 * for it. The label text is fixed at construction from the order number, while the level only
 * widens the margin and is what writeToParcel stores.
 */
package app.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * 순서 번호를 왼쪽 여백에 그리는 스팬클래스이다.
 */
public final class BulletLeadingSpan implements LeadingMarginSpan, ParcelableSpan {
    public final int level;
    public final String label;

    public BulletLeadingSpan(int level, int order) {
        this.level = level;
        // For order 3 the label is "3.".
        label = Integer.toString(order) + ".";
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                        int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // The framework calls this for every line the span covers, so comparing the span start to
        // the line start draws the label only on the paragraph's first line.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = paint.getStyle();
            // Text is drawn with FILL so a stroke-styled paint still renders solid glyphs, and the
            // caller's style is put back afterwards because the same Paint is passed in by the
            // caller.
            paint.setStyle(Paint.Style.FILL);

            final boolean hw = canvas.isHardwareAccelerated();

            if (hw) {
                canvas.save();
                canvas.drawText(label, x + dir, baseline, paint);
                canvas.restore();
            } else {
                // Without hardware acceleration the label sits at the vertical midpoint of the
                // line rather than on the baseline, e.g. top 0 and bottom 40 give y 20.
                canvas.drawText(label, x + dir, (top + bottom) / 2f, paint);
            }

            paint.setStyle(style);
        }
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        // Margin width grows by one per level, so level 0 reserves 20 and level 2 reserves 22, the
        // same for first and later lines.
        return (level + 20);
    }

    @Override
    public final int getSpanTypeId() {
        return 8;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
    }

    // The framework's own spans are parceled through these hidden members.
    public final int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public final void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }
}
