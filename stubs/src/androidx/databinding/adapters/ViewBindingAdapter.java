/*
 * Stand-in for androidx.databinding:databinding-adapters' ViewBindingAdapter (not served by Maven
 * Central). Called members only.
 */
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewBindingAdapter {
    /** android:background. */
    public static void setBackground(View view, Drawable drawable) {
        // Calls setBackground on every API level; the library uses setBackgroundDrawable below API
        // 16.
        view.setBackground(drawable);
    }
}
