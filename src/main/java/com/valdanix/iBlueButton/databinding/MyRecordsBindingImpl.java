/*
 * Concrete binding for my_records. It resolves the views into a 7-slot array, wraps the included
 * include_profile as a child binding and styles that child once per invalidation. invalidateAll
 * sets bit 0x1, invalidates the child and schedules a rebind. executeBindings then takes and
 * clears the bit under the lock, pushes white text colour, the outer circle drawable, an edit
 * icon, the text_size_16 dimension and a visible name into the child, and flushes the child.
 * Nothing except invalidateAll sets the bit, because no variables or observable fields are held.
 */
package com.valdanix.iBlueButton.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class MyRecordsBindingImpl extends MyRecordsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots: 0 root, 1 the include's container, 2 the include_profile binding, 3 to 6 views
        // found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // The include inside slot 1 is bound into slot 2 with the include_profile layout.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {R.layout.include_profile});
        // instructions_tv goes to slot 3, container to 4, records_container to 5 and recycler_view
        // to 6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.instructions_tv, 3);
        sViewsWithIds.put(R.id.container, 4);
        sViewsWithIds.put(R.id.records_container, 5);
        sViewsWithIds.put(R.id.recycler_view, 6);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding mboundView11;

    public MyRecordsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills all 7 slots in a single walk of the tree before the private
        // constructor reads them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private MyRecordsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indices follow the superclass parameter order, not slot order: 4 container, 3
        // instructionsTv, 5 records, 6 recycler view, 0 root.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.RelativeLayout) bindings[0]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        // Clears the tag left on the include's container after it has been located.
        this.mboundView1.setTag(null);
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        // Makes this binding the container of the included one, so the child's rebinds run through
        // this parent.
        setContainedBinding(this.mboundView11);
        // The field root, which is slot 0, has its tag cleared; the View parameter is then tagged
        // so a later bind on it returns this instance.
        this.root.setTag(null);
        setRootTag(root);
        // Schedules the first pass, which applies the fixed styling.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Keeps the child in step: invalidating the parent also invalidates the included binding.
        mboundView11.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work when its own flag is nonzero or when the child still has pending
        // bindings.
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
        // Every call returns true and keeps nothing.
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
        // There are no observed fields, so false tells the base class that no rebind is needed.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flag under the lock, so an invalidateAll that runs concurrently is
        // kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With flags 0x1 the block runs; with 0 it is skipped, so the resources are fetched again
        // only after an invalidateAll.
        if ((dirtyFlags & 0x1L) != 0) {
            mboundView11.setMyTextColor(ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView11.setImageOuterCircleDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView11.setActionIconDrawable(ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            mboundView11.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView11.setProfileNameVisibility(true);
        }
        // Always flushes the child, whether or not this binding had dirty bits.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
