/*
 * Abstract base that adds nothing to ClickableSpan; subclasses supply onClick.
 */
package app.text;

import android.text.style.ClickableSpan;

public abstract class TouchableSpan extends ClickableSpan {
}
