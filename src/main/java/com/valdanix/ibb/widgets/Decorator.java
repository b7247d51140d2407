/*
 * A RecyclerView decoration that draws one drawable as a separator below each row.
 * `getItemOffsets` reserves the drawable's intrinsic height under each row, and `onDraw` paints
 * into that space. Both skip the adapter's last position, so the space and the drawing always line
 * up. The drawable is loaded once in the constructor and reused for every row.
 */
package com.valdanix.ibb.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a separator under every row of a vertical list except the last.
 * The separator's height is the drawable's intrinsic height.
 */
public class Decorator extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public Decorator(Context context, @DrawableRes int resId) {
        divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The separator spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // For example, 5 items give 4. With no items it is -1, which is the same value as
        // `NO_POSITION`.
        int lastPosition = state.getItemCount() - 1;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Only attached children are visited. A child whose adapter position is the last one
            // gets no separator.
            if (parent.getChildAdapterPosition(child) == lastPosition) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Drawn just below the child's bottom margin, in the space `getItemOffsets` added. For
            // example, with a bottom of 100, a margin of 8 and a drawable 2 high, it is drawn from
            // 108 to 110.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Returns `NO_POSITION` for a view without a current adapter position. Such a view
        // reserves no space.
        int position = parent.getChildAdapterPosition(view);
        // The last row gets no separator, so it needs no room for one.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.setEmpty();
        }
    }
}
