/*
 * Creates ExtraSavedState objects and arrays from parcels, leaving all field reading to the
 * state's constructor; getIcon returns null for any context.
 */
package app.text;

import android.content.Context;
import android.os.Parcel;

import parcel.StateCreator;
import ui.ExtraSavedState;

public class ExtraStateCreator implements StateCreator {
    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        return new ExtraSavedState(source, loader);
    }

    @Override
    public Object[] newArray(int size) {
        return new ExtraSavedState[size];
    }

    public Object getIcon(Context context) {
        return null;
    }
}
