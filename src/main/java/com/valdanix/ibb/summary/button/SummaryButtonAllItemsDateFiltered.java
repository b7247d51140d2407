/*
 * Summary button whose layout shows either all items or a date-filtered subset. setButtonData
 * wires the All and date-filtered radio buttons to the layout's filterAll and filterByDate.
 * createLayout instantiates the class named by className through its Context constructor,
 * registers this button as the plus-button provider and checks the radio button for the layout's
 * default filter. Both methods read the inherited view.
 */
package com.valdanix.ibb.summary.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.medicare.MedicareDataManager;
import com.valdanix.ibb.summary.BaseButtonLayout;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.util.Constants;

import java.lang.reflect.Constructor;

public class SummaryButtonAllItemsDateFiltered extends SummaryButton {

    private RadioButton allFilterRadioButton;
    private RadioButton byDateFilterRadioButton;
    /**
     * Null until createLayout succeeds, which is why each click handler checks it first.
     */
    private BaseAllItemsDateFilteredLayout layout;

    public SummaryButtonAllItemsDateFiltered(Context context, Api api, SummaryButtonListener listener) {
        super(context, api, listener);
    }

    public SummaryButtonAllItemsDateFiltered(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public SummaryButtonAllItemsDateFiltered(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    public void setButtonData(String userid, final SummaryButtonData summaryButtonData, MedicareDataManager medicareDataManager) {
        super.setButtonData(userid, summaryButtonData, medicareDataManager);

        allFilterRadioButton = (RadioButton) view.findViewById(R.id.all);
        allFilterRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout != null) layout.filterAll();
            }
        });
        byDateFilterRadioButton = (RadioButton) view.findViewById(R.id.date_filtered);
        byDateFilterRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout != null) layout.filterByDate();
            }
        });
    }

    @Override
    public BaseButtonLayout createLayout(Context context, String className) {

        try {
            // The named class needs a public constructor that takes only a Context, and it must be
            // a BaseAllItemsDateFilteredLayout, or the cast fails.
            Constructor<?> ctor = Class.forName(className).getConstructor(Context.class);
            layout = (BaseAllItemsDateFilteredLayout) ctor.newInstance(context);
            layout.setPlusButtonProvider(this);
            Constants.Filter filter = layout.createDefaultFilter();
            // A DateFiltered default checks R.id.date_filtered; setChecked fires no click
            // listener, so no filter call is made here.
            switch (filter) {
                case All:
                    ((RadioButton) view.findViewById(R.id.all)).setChecked(true);
                    break;
                case DateFiltered:
                    ((RadioButton) view.findViewById(R.id.date_filtered)).setChecked(true);
                    break;
            }
            return layout;
        } catch (Exception e) {
            throw new RuntimeException("class name not found for " + className);
        }
    }

    @Override
    public BaseButtonLayout getLayout() {
        return layout;
    }
}
