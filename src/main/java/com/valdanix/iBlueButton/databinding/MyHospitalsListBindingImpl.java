/*
 * Concrete binding for my_hospitals_list: it locates each view once, keeps the included
 * include_profile binding as a child and styles that child with fixed resources. The constructor
 * maps the tree into a 7-slot array, copies the slots into fields and calls invalidateAll, which
 * sets one dirty bit and schedules a rebind. executeBindings then takes and clears that bit under
 * the instance lock. It pushes an edit icon, the outer circle drawable, white text colour, the
 * text_size_16 dimension and a visible name into the child, and finally flushes the child's own
 * pending work.
 */
package com.valdanix.iBlueButton.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class MyHospitalsListBindingImpl extends MyHospitalsListBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot plan for mapBindings: 0 is the root, 1 is the container that holds the include, 2
        // is the include_profile binding, and 3 to 6 are views found by id, giving 7 slots.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // The view in slot 1 contains an include named include_profile, and its binding is stored
        // in slot 2.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {R.layout.include_profile});
        // Views located by android:id and stored at these slots, with no expressions bound to
        // them.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header_container, 3);
        sViewsWithIds.put(R.id.records_container, 4);
        sViewsWithIds.put(R.id.recycler_view, 5);
        sViewsWithIds.put(R.id.empty_container, 6);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding mboundView11;

    public MyHospitalsListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and fills the array before the private
        // constructor runs, so every cast there reads a view that is already resolved.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private MyHospitalsListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must follow the superclass constructor: slot 6 empty container, 3
        // header, 4 records, 5 recycler view, 0 root. Swapping indices gives a ClassCastException
        // or wires the wrong view.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        // Links the included binding to this one as its container, so rebinding this binding also
        // reaches the child.
        setContainedBinding(this.mboundView11);
        // this.root is the RelativeLayout field taken from slot 0; setRootTag then tags the View
        // parameter, so a later bind on the same view finds this instance.
        this.root.setTag(null);
        setRootTag(root);
        // Marks everything dirty so that the first executeBindings applies the profile styling.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // The child is invalidated as well, so it rebinds its own state together with the parent.
        mboundView11.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if this binding's bit is set or, failing that, if the included child still has
        // work to do.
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
        // Nothing is stored; every variableId gets true back, whatever the value.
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
        // No observable fields are tracked, so no change ever triggers a rebind from here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the same lock that invalidateAll uses. An
        // invalidation that arrives during the work below sets a fresh bit for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // After the constructor mDirtyFlags is 0x1, so 0x1 & 0x1 is nonzero and the styling runs
        // once. A later pass with no invalidateAll reads 0 and skips this block.
        if ((dirtyFlags & 0x1L) != 0) {
            mboundView11.setActionIconDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            mboundView11.setImageOuterCircleDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView11.setMyTextColor(ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView11.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView11.setProfileNameVisibility(true);
        }
        // Runs even when this binding was clean, so work still pending inside the child is
        // applied.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
