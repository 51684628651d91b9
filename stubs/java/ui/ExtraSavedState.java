// Stand-in for a support library view's saved state that keeps only its base state.
package ui;

import android.os.Parcel;
import android.view.AbsSavedState;

public class ExtraSavedState extends AbsSavedState {
    public ExtraSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
