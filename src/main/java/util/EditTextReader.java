/*
 * Static helper for reading an EditText: input "  8388 " gives "8388", and empty input gives "".
 */
package util;

import android.text.Editable;
import android.widget.EditText;

public final class EditTextReader {
    // Never null; surrounding blanks removed.
    public static String readText(EditText editText) {
        Editable text = editText.getText();
        return text == null ? "" : text.toString().trim();
    }
}
