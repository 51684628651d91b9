/*
 * An image view that shows one of four states (0 off, 1 on, 2 partial, 3 full) as custom drawable
 * states, so a state-list drawable can style each one. Its starting state, its wrap behaviour and
 * its type come from XML attributes read once in the constructor. Type "wifi" shows a Wi-Fi icon;
 * any other type shows an info icon, both tinted the same. cycle advances the state; setState sets
 * it directly. Each change calls refreshDrawableState, which leads to onCreateDrawableState adding
 * the matching state attribute.
 */
package co.torverel.firewall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import app.ui.AttrIds;

import support.ColorHelper;

import drawables.DrawableHelper;

/**
 * Also carries an app uid set by callers through setUid.
 */
public class TriStateToggle extends AppCompatImageView {
    public static final int[] STATE_OFF
            = new int[]{R.attr.state_off};
    public static final int[] STATE_ON
            = new int[]{R.attr.state_on};

    public static final int[] STATE_PARTIAL
            = new int[]{R.attr.state_partial};

    public static final int[] STATE_FULL
            = new int[]{R.attr.state_full};
    /**
     * Valid values are 0 to 3, or 0 to 2 for type "wifi" when advanced by cycle.
     */
    public int state = 0;
    /**
     * When true, cycling past the last state returns to 1 (on) instead of 0 (off).
     */
    public final boolean wrapToOn;

    public final void setState(int state) {
        // Skipping equal values avoids a needless drawable refresh.
        if (this.state != state) {
            this.state = state;
            refreshDrawableState();
        }
    }

    public final void cycle() {
        ++state;
        // Wi-Fi toggles cycle through three states, others through four. For "wifi" at state 2,
        // the next value is 0, or 1 if wrapToOn is set.
        if (type.equals("wifi")) {
            if (state > 2) {
                if (wrapToOn) {
                    state = 1;
                } else {
                    state = 0;
                }
            }
        } else {
            if (state > 3) {
                if (wrapToOn) {
                    state = 1;
                } else {
                    state = 0;
                }
            }
        }

        refreshDrawableState();
    }

    public int getState() {
        return this.state;
    }

    public final String type;

    public int uid = 0;

    public TriStateToggle(final Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrs);
        // Attribute indexes refer to positions in AttrIds.attrs: 2 on, 1 partial, 3 full, 5 wrap,
        // 4 type.
        final boolean stateOn = typedArray.getBoolean(2, false);
        final boolean statePartial = typedArray.getBoolean(1, false);
        final boolean stateFull = typedArray.getBoolean(3, false);

        wrapToOn = typedArray.getBoolean(5, false);
        type = typedArray.getString(4);

        typedArray.recycle();

        // If several start flags are set, on wins over partial and partial over full; none set
        // means off.
        if (stateOn) {
            state = 1;
        } else if (statePartial) {
            state = 2;
        } else if (stateFull) {
            state = 3;
        } else {
            state = 0;
        }

        if (type.equals("wifi")) {
            Drawable drawable = context.getDrawable(R.drawable.ic_wifi_white_24dp);
            Drawable wrappedDrawable = DrawableHelper.impl.wrap(drawable);
            int color = ColorHelper.getColor(context, R.color.icon_tint);

            DrawableHelper.setTint(wrappedDrawable, color);
            this.setImageDrawable(wrappedDrawable);
        } else {
            Drawable drawable = context.getDrawable(R.drawable.ic_info_outline_white_24dp);
            Drawable wrappedDrawable = DrawableHelper.impl.wrap(drawable);
            int color = ColorHelper.getColor(context, R.color.icon_tint);

            DrawableHelper.setTint(wrappedDrawable, color);
            this.setImageDrawable(wrappedDrawable);
        }
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return this.uid;
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // Reserve room for the custom state attribute.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

        // Exactly one of the four state attributes is merged for states 0 to 3; any other value
        // adds none.
        switch (state) {
            case 0:
                mergeDrawableStates(drawableState, STATE_OFF);
                break;
            case 1:
                mergeDrawableStates(drawableState, STATE_ON);
                break;
            case 2:
                mergeDrawableStates(drawableState, STATE_PARTIAL);
                break;
            case 3:
                mergeDrawableStates(drawableState, STATE_FULL);
                break;
        }
        return drawableState;
    }
}
