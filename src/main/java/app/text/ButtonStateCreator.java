/*
 * Rebuilds a text-carrying saved state from a parcel, and reads a compound button's drawable
 * through reflection. The private field lookup is cached in ButtonDrawableCache, so reflection
 * runs once and later calls reuse or skip the cached Field.
 */
package app.text;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.TextUtils;
import android.widget.CompoundButton;

import compound.ButtonDrawableCache;
import parcel.StateCreator;
import ui.TextSavedState;

import java.lang.reflect.Field;

public class ButtonStateCreator implements StateCreator {
    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        TextSavedState state = new TextSavedState(source, loader);
        // The text is read after the base state constructor has consumed its own part of the
        // parcel, so this order must match the writer's.
        state.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        return state;
    }

    @Override
    public Object[] newArray(int size) {
        return new TextSavedState[size];
    }

    public Drawable getButtonDrawable(CompoundButton button) {
        //the private field is looked up once and cached
        if (!ButtonDrawableCache.fieldFetched) {
            try {
                (ButtonDrawableCache.buttonDrawableField = CompoundButton.class.getDeclaredField("mButtonDrawable")).setAccessible(true);
            } catch (NoSuchFieldException e) {}
            // The flag is set even when the field is missing, so a failed lookup is not retried
            // and the method then returns null.
            ButtonDrawableCache.fieldFetched = true;
        }
        Field field = ButtonDrawableCache.buttonDrawableField;
        Drawable drawable = null;
        if (field != null) {
            try {
                drawable = (Drawable) field.get(button);
            } catch (IllegalAccessException e) {
                ButtonDrawableCache.buttonDrawableField = null;
            }
        }
        return drawable;
    }
}
