package com.valdanix.ibb.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;

/**
 * RecyclerView that grows with its content only up to a maximum height, given in the
 * MaxHeightScrollView styleable.
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int mMaxHeight; // 0 or less means disabled

    public MaxHeightRecyclerView(final Context context) {
        // Built from code with no attributes, so the max height stays 0 and no cap applies.
        super(context);
    }

    public MaxHeightRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context,attrs);
    }

    public MaxHeightRecyclerView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context,attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {
        // read attr styleable and set mMaxHeight
        // Extract custom attributes.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);

        // pull out the max height attribute, and apply it to ourself.
        mMaxHeight = a.getLayoutDimension(R.styleable.MaxHeightScrollView_android_maxHeight, mMaxHeight); // default to disabled

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        int h = heightSpec; // start with the height spec from the parent

        // if a max height is set, limit the height to it
        if (mMaxHeight > 0) {
            // AT_MOST caps the height but still lets a shorter list wrap its content. This
            // replaces the parent's mode as well as its size.
            h = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, h);
    }
}
