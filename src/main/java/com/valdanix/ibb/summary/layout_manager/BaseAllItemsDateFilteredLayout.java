package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanix.ibb.summary.BaseButtonLayout;
import com.valdanix.ibb.util.Constants;

/**
 * Extend this class to create other sections of the Summary
 */
public abstract class BaseAllItemsDateFilteredLayout extends BaseButtonLayout {

    public BaseAllItemsDateFilteredLayout(Context context)
    {
        super(context);
    }


    public BaseAllItemsDateFilteredLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public BaseAllItemsDateFilteredLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * All the views in the section
     */
    public abstract void filterAll();

    /**
     * Views in the section filtered by date
     */
    public abstract void filterByDate();

    /**
     * Returns the filter to use at startup for the date-filtered view.
     */
    public abstract Constants.Filter createDefaultFilter();
}
