// Stand-in for the design library's TextInputLayout.SavedState: text is the error text.
package ui;

import android.os.Parcel;
import android.text.TextUtils;
import android.view.AbsSavedState;

public class TextSavedState extends AbsSavedState {
    public CharSequence text;

    public TextSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        TextUtils.writeToParcel(text, dest, flags);
    }
}
