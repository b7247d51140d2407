/*
 * Holds typed, non-null handles on the thirteen id-bearing views of the summary layout, each
 * stored once in a final field by the protected constructor. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.summary. The bind overloads check an existing view
 * against that same layout id. The concrete subclass is built on those paths, and its constructor
 * hands the views up here. Overloads without a component argument supply DataBindingUtil's default
 * component and delegate to the deprecated forms.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the summary layout. It exposes the views that have ids as final fields.
 * The generated Impl fills them in and does the actual binding.
 */
public abstract class SummaryBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout buttonContainer;
    @NonNull
    public final RadioButton globalFilter12Months;
    @NonNull
    public final RadioButton globalFilter6Months;
    @NonNull
    public final RadioButton globalFilterAll;
    @NonNull
    public final LinearLayout header;
    @NonNull
    public final RelativeLayout myRecordsContainer;
    @NonNull
    public final ImageView navigationRefreshIv;
    @NonNull
    public final RelativeLayout refreshContainer;
    @NonNull
    public final RelativeLayout root;
    @NonNull
    public final ScrollView scrollview;
    @NonNull
    public final RelativeLayout scrollviewContainer;
    @NonNull
    public final RadioGroup segmentText;
    @NonNull
    public final RelativeLayout shareContainer;

    /**
     * The subclass must pass views in exactly this parameter order. Several share a type (five
     * RelativeLayouts, three RadioButtons, two LinearLayouts), so a swapped argument still
     * compiles and points a field at the wrong view.
     */
    protected SummaryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout buttonContainer
        , RadioButton globalFilter12Months
        , RadioButton globalFilter6Months
        , RadioButton globalFilterAll
        , LinearLayout header
        , RelativeLayout myRecordsContainer
        , ImageView navigationRefreshIv
        , RelativeLayout refreshContainer
        , RelativeLayout root
        , ScrollView scrollview
        , RelativeLayout scrollviewContainer
        , RadioGroup segmentText
        , RelativeLayout shareContainer
    ) {
        // ViewDataBinding is set up before any field is assigned. The local field count comes from
        // the subclass.
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonContainer = buttonContainer;
        this.globalFilter12Months = globalFilter12Months;
        this.globalFilter6Months = globalFilter6Months;
        this.globalFilterAll = globalFilterAll;
        this.header = header;
        this.myRecordsContainer = myRecordsContainer;
        this.navigationRefreshIv = navigationRefreshIv;
        this.refreshContainer = refreshContainer;
        this.root = root;
        this.scrollview = scrollview;
        this.scrollviewContainer = scrollviewContainer;
        this.segmentText = segmentText;
        this.shareContainer = shareContainer;
    }

    @NonNull
    public static SummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root supplies layout parameters and, when attachToRoot is true, becomes the parent. This
        // form only adds the default component and hands off to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static SummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<SummaryBinding>inflateInternal(inflater, com.valdanix.iBlueButton.R.layout.summary, root, attachToRoot, component);
    }
    @NonNull
    public static SummaryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, through the deprecated two-argument overload
        // with the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static SummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent, LayoutInflater does not turn the root's layout_ attributes into
        // LayoutParams. The container it is later added to decides its size.
        return ViewDataBinding.<SummaryBinding>inflateInternal(inflater, com.valdanix.iBlueButton.R.layout.summary, null, false, component);
    }
    public static SummaryBinding bind(@NonNull View view) {
        // Expects a view inflated from summary; the layout id passed on is checked against
        // the view's tag.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SummaryBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the view was inflated from summary. This overload is deprecated
        // in favour of the one that uses the default component.
        return (SummaryBinding)bind(component, view, com.valdanix.iBlueButton.R.layout.summary);
    }
}
