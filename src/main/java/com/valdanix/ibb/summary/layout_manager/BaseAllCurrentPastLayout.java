package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanix.ibb.summary.BaseButtonLayout;
import com.valdanix.ibb.util.Constants;

/**
 * Extend this class to create other sections of the Summary
 */
public abstract class BaseAllCurrentPastLayout extends BaseButtonLayout {

    public BaseAllCurrentPastLayout(Context context)
    {
        super(context);
    }


    public BaseAllCurrentPastLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public BaseAllCurrentPastLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * All the views in the section
     */
    public abstract void filterAll();

    /**
     * Current views in the section
     */
    public abstract void filterCurrent();

    /**
     * Past views in the section
     */
    public abstract void filterPast();

    /**
     * Returns the filter to use at startup; implementations may also store it.
     */
    public abstract Constants.UsageFilter createDefaultUsageFilter();

}
