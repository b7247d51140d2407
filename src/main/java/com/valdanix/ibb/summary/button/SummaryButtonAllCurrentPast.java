/*
 * Summary button whose layout filters its records into all, current or past items. setButtonData
 * wires the three radio buttons to the matching filter method on the layout. createLayout builds
 * that layout by reflection from a class name, registers this button as its plus-button provider
 * and checks the radio button for the layout's default usage filter. Both methods rely on the
 * inherited view already holding the button's inflated content.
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
import com.valdanix.ibb.summary.layout_manager.BaseAllCurrentPastLayout;
import com.valdanix.ibb.util.Constants;

import java.lang.reflect.Constructor;

public class SummaryButtonAllCurrentPast extends SummaryButton {

    private RadioButton allFilterRadioButton;
    private RadioButton currentFilterRadioButton;
    private RadioButton pastFilterRadioButton;
    /**
     * Stays null until createLayout succeeds, and the click handlers check it, so taps before then
     * do nothing.
     */
    private BaseAllCurrentPastLayout layout;

    public SummaryButtonAllCurrentPast(Context context, Api api, SummaryButtonListener listener) {
        super(context, api, listener);
    }

    public SummaryButtonAllCurrentPast(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public SummaryButtonAllCurrentPast(Context context, AttributeSet attrs, int defStyle) {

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
        currentFilterRadioButton = (RadioButton) view.findViewById(R.id.current);
        currentFilterRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout != null) layout.filterCurrent();
            }
        });
        pastFilterRadioButton = (RadioButton) view.findViewById(R.id.past);
        pastFilterRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout != null) layout.filterPast();
            }
        });
    }

    @Override
    public BaseButtonLayout createLayout(Context context, String className) {

        try {
            // The named class needs a public constructor that takes only a Context, and it must
            // extend BaseAllCurrentPastLayout, or the cast below fails.
            Constructor<?> ctor = Class.forName(className).getConstructor(Context.class);
            layout = (BaseAllCurrentPastLayout) ctor.newInstance(context);
            layout.setPlusButtonProvider(this);
            // Checks the radio button that matches the layout's default; for example, a Current
            // default checks R.id.current. setChecked fires no click listener, so no filter method
            // is called from here.
            Constants.UsageFilter filter = layout.createDefaultUsageFilter();
            switch (filter) {
                case All:
                    ((RadioButton) view.findViewById(R.id.all)).setChecked(true);
                    break;
                case Current:
                    ((RadioButton) view.findViewById(R.id.current)).setChecked(true);
                    break;
                case Past:
                    ((RadioButton) view.findViewById(R.id.past)).setChecked(true);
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
