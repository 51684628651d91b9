/*
 * Abstract base that adds nothing to ReplacementSpan; subclasses supply measuring and drawing.
 */
package app.text;

import android.text.style.ReplacementSpan;

public abstract class PlaceholderSpan extends ReplacementSpan {
}
