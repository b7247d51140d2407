/*
 * Stand-in for androidx.databinding:databinding-adapters' TextViewBindingAdapter (not served by
 * Maven Central). Called members only.
 */
package androidx.databinding.adapters;

import android.util.TypedValue;
import android.widget.TextView;

public class TextViewBindingAdapter {
    /** android:textSize: a dimension, already converted to pixels by the binding. */
    public static void setTextSize(TextView view, float size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
