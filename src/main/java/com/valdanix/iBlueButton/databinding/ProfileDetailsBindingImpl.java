/*
 * Implements the profile_details binding. The constructor maps the view tree into twelve slots,
 * gives the base class its ten views, keeps the outer ScrollView and the included add_profile
 * binding, and marks bit 0x1 dirty. The next executeBindings pass styles the include with
 * black_text color, a black outer circle, the plus icon, a 16 text size and a hidden profile name.
 * It then runs the include's own bindings, and later passes do only that until invalidateAll sets
 * the bit again.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

/**
 * Binding for profile_details. It has no variables, and an included add_profile layout
 * is styled for a dark-on-light look.
 */
public class ProfileDetailsBindingImpl extends ProfileDetailsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static  {
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        // The add_profile include sits inside slot 1's view, and its binding is slot 2. Slot 1 is
        // also passed to the base class as pictureContainer.
        sIncludes.setIncludes(1, 
            new String[] {"add_profile"},
            new int[] {2},
            new int[] {R.layout.add_profile});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.root, 3);
        sViewsWithIds.put(R.id.header_container, 4);
        sViewsWithIds.put(R.id.header_tv, 5);
        sViewsWithIds.put(R.id.profile_container, 6);
        sViewsWithIds.put(R.id.profile_error1_tv, 7);
        // Example: profile_et maps to slot 8, so bindings[8] is cast to EditText and becomes
        // profileEt.
        sViewsWithIds.put(R.id.profile_et, 8);
        sViewsWithIds.put(R.id.profile_error_tv, 9);
        sViewsWithIds.put(R.id.text1, 10);
        sViewsWithIds.put(R.id.continue_container, 11);
    }
    // views
    @NonNull
    private final android.widget.ScrollView outerScrollView;
    @Nullable
    private final com.valdanix.iBlueButton.databinding.AddProfileBinding mboundView11;

    public ProfileDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Twelve must cover the highest slot in use, 11, or the mapping goes out of range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ProfileDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (android.widget.EditText) bindings[8]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[10]
            );
        this.outerScrollView = (android.widget.ScrollView) bindings[0];
        this.outerScrollView.setTag(null);
        // Assigned before invalidateAll runs below, since invalidateAll and the other overrides
        // call into it.
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.AddProfileBinding) bindings[2];
        setContainedBinding(this.mboundView11);
        this.pictureContainer.setTag(null);
        // Makes this binding findable from root through DataBindingUtil.getBinding.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x1 is used, so any invalidateAll makes the next pass restyle the
                // include.
                mDirtyFlags = 0x1L;
        }
        mboundView11.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mboundView11.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // There are no variables; any id reports true and nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        mboundView11.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, this never asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the flag under the lock, so an invalidateAll that arrives during
        // styling is kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            if ((dirtyFlags & 0x1L) != 0) {

                    mboundView11.setProfileNameTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.black_text));
                    mboundView11.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_black_outer_circle_background));
                    mboundView11.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.plus_icon));
                    mboundView11.setProfileNameTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
                    // Unlike the onboarding binding, this one hides the profile name.
                    mboundView11.setProfileNameVisibility(false);
            }
        // Runs on every pass, so the include's own pending work executes even when this binding
        // has nothing to restyle.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
