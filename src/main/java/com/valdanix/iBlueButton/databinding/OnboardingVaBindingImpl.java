/*
 * Binds a layout whose ScrollView root holds a RelativeLayout that includes include_profile. The
 * constructor maps the view tree into eleven slots and hands eight id'd views to the base class.
 * It keeps the root, the include's parent and the included binding, then marks bit 0x1 dirty. The
 * next executeBindings pass styles the include with white text, a white outer circle, the edit
 * icon, a 16 text size and a visible name. Later passes only run the include's own bindings until
 * invalidateAll sets the bit again.
 */
package com.valdanix.iBlueButton.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class OnboardingVaBindingImpl extends OnboardingVaBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Eleven slots: 0 the scroll root, 1 the include parent, 2 the include binding, 3 to 10
        // the views with ids.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        // Slot 1's view holds the include_profile layout, and its binding lands in slot 2, which
        // the constructor stores as mboundView11.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {R.layout.include_profile});
        sViewsWithIds = new SparseIntArray();
        // Example: the view with id root goes to slot 3, and the private constructor passes
        // bindings[3] to the base class.
        sViewsWithIds.put(R.id.root, 3);
        sViewsWithIds.put(R.id.profile_container, 4);
        sViewsWithIds.put(R.id.logo_container, 5);
        sViewsWithIds.put(R.id.medicare_logo, 6);
        sViewsWithIds.put(R.id.download_container, 7);
        sViewsWithIds.put(R.id.text1, 8);
        sViewsWithIds.put(R.id.create_edit_account_container, 9);
        sViewsWithIds.put(R.id.not_now_container, 10);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding mboundView11;

    public OnboardingVaBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven must equal the number of slots used by sIncludes and sViewsWithIds, or lookups
        // go out of range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private OnboardingVaBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order follows the base constructor: createEditAccountContainer is 9, root 3, text1
        // 8, and so on.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[8]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        // Marks the included binding as contained in this one, so its rebind requests go through
        // this binding.
        setContainedBinding(this.mboundView11);
        // Tags root with this binding, which lets DataBindingUtil.getBinding find it from the
        // view.
        setRootTag(root);
        // Must come after mboundView11 is assigned, because invalidateAll calls into it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // The included binding counts too, so pending work there keeps this binding reported as
        // pending.
        if (mboundView11.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * No variables exist here: every id reports true and nothing is stored.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        mboundView11.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * No observable fields are tracked, so no field change ever asks for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means an invalidateAll that arrives after the copy
        // sets the bit again for the next pass, instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            mboundView11.setMyTextColor(ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView11.setImageOuterCircleDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView11.setActionIconDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            mboundView11.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView11.setProfileNameVisibility(true);
        }
        // Runs on every pass, even with no own bit set, so the include's pending bindings still
        // execute.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
