/*
 * Concrete binding for the summary layout. In one pass it maps the inflated tree into a slot
 * array, casts the slots into the base class's view fields and wires the included profile layout
 * in as a child binding. It stores no variables and observes no fields. Its only binding work is
 * pushing a fixed colour, two drawables, a text size and a visibility flag into the child.
 * invalidateAll marks that work pending through one dirty bit and requests a rebind.
 * executeBindings clears the bit under the lock, applies the values, then runs the child's pending
 * bindings. Lifecycle owner and pending state are forwarded to or read from the child as well.
 */
package com.valdanix.iBlueButton.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.valdanix.iBlueButton.R;

/**
 * Binding for summary. The slots are 0 for the root, 1 for the profile container, 2 for
 * the included profile binding, and 3 to 14 for views with ids.
 */
public class SummaryBindingImpl extends SummaryBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The 15 must match the count given to mapBindings and exceed the highest slot used, which
        // is 14.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        // Slot 1, the container view, holds the include tagged include_profile. Its binding lands
        // in slot 2 and is inflated from R.layout.include_profile.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {com.valdanix.iBlueButton.R.layout.include_profile});
        sViewsWithIds = new SparseIntArray();
        // Each id is paired with the slot mapBindings fills for it. These numbers must agree with
        // the bindings[] indexes the private constructor casts, or a cast fails or binds the wrong
        // view.
        sViewsWithIds.put(R.id.scrollview_container, 3);
        sViewsWithIds.put(R.id.scrollview, 4);
        sViewsWithIds.put(R.id.header, 5);
        sViewsWithIds.put(R.id.segment_text, 6);
        sViewsWithIds.put(R.id.global_filter_all, 7);
        sViewsWithIds.put(R.id.global_filter_12_months, 8);
        sViewsWithIds.put(R.id.global_filter_6_months, 9);
        sViewsWithIds.put(R.id.button_container, 10);
        // The bottom bar: refresh, share and my records.
        sViewsWithIds.put(R.id.refresh_container, 11);
        sViewsWithIds.put(R.id.navigation_refresh_iv, 12);
        sViewsWithIds.put(R.id.share_container, 13);
        sViewsWithIds.put(R.id.my_records_container, 14);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView1;
    /**
     * Child binding for the included profile layout. Dirty-state, pending-binding and lifecycle
     * calls on this binding are passed on to it.
     */
    @NonNull
    private final IncludeProfileBinding mboundView2;

    public SummaryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The views are mapped into a 15-entry array in a single pass over the inflated tree.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private SummaryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order. For example,
        // bindings[8] is R.id.global_filter_12_months and goes into globalFilter12Months. Slots 1
        // and 2 are not passed up; they are kept in the fields below.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.RadioButton) bindings[8]
            , (android.widget.RadioButton) bindings[9]
            , (android.widget.RadioButton) bindings[7]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ScrollView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RadioGroup) bindings[6]
            , (android.widget.RelativeLayout) bindings[13]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        // Clears the tag that mapBindings used to locate this view.
        this.mboundView1.setTag(null);
        this.mboundView2 = (IncludeProfileBinding) bindings[2];
        // Registers the included binding as a child of this one.
        setContainedBinding(this.mboundView2);
        this.root.setTag(null);
        // Stores this binding on the root view, which is how a later bind on that view finds it.
        setRootTag(root);
        // Schedules the first pass so the fixed profile values are applied even though no variable
        // is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x1 is used. It replaces the all-ones start value, so after this
                // exactly one bit is set.
                mDirtyFlags = 0x1L;
        }
        // The child is invalidated too, so its own bindings run when executeBindingsOn reaches it.
        mboundView2.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Read under the same lock that invalidateAll and executeBindings use to change the
            // flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mboundView2.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any variable id is accepted and nothing is stored; every call reports success.
        boolean variableSet = true;
            return variableSet;
    }

    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        mboundView2.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so a field change never marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The copy and the reset happen together under the lock. An invalidateAll that arrives
            // after this sets the bit again for a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            // Each value is resolved from the root view's context at bind time, not cached in a
            // field.
            mboundView2.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView2.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView2.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            mboundView2.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView2.setProfileNameVisibility(true);
        }
        // This sits outside the bit test, so the child's pending bindings run even when this
        // binding had nothing to apply.
        executeBindingsOn(mboundView2);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
