/*
 * Stand-in for androidx.databinding:databinding-adapters' ImageViewBindingAdapter (not served by
 * Maven Central). Called members only.
 */
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindingAdapter {
    /** android:src given as a Drawable. */
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
