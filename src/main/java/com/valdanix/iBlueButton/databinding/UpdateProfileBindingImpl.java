/*
 * Binds a layout that contains an add_profile include. The constructor collects the inflated views
 * into an 11-slot array, passes the views that carry ids to the parent class, keeps the root and
 * the included binding, and then requests a first rebind. One dirty bit drives the work:
 * invalidateAll sets it, and executeBindings clears it and pushes fixed colour, drawable, size and
 * visibility values into the included binding before running that binding's own pass.
 * Invalidation, pending checks and the lifecycle owner are all forwarded to the included binding,
 * so parent and child stay in step.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class UpdateProfileBindingImpl extends UpdateProfileBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are 11 slots in total. Slot 1 is the view that hosts the one include, add_profile,
        // and the include's binding is placed in slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(1, 
            new String[] {"add_profile"},
            new int[] {2},
            new int[] {com.valdanix.iBlueButton.R.layout.add_profile});
        // Slots 3 to 10 hold views found by id, and slot 0 is the root, so every one of the eleven
        // slots is accounted for.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.root, 3);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.header_container, 4);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.header_tv, 5);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.profile_container, 6);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.profile_error1_tv, 7);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.profile_et, 8);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.profile_error_tv, 9);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.save_container, 10);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    @NonNull
    private final com.valdanix.iBlueButton.databinding.AddProfileBinding addProfileBinding;

    public UpdateProfileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and returns each view at the slot set in the
        // static block; for example, the view with R.id.profile_et ends up at bindings[8].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private UpdateProfileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable local fields are tracked. Each cast must match the view's type in the
        // layout, or construction fails here with a ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (android.widget.EditText) bindings[8]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[10]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clears the tag the inflated layout used so mapBindings could place this view in its
        // slot.
        this.rootLayout.setTag(null);
        this.addProfileBinding = (com.valdanix.iBlueButton.databinding.AddProfileBinding) bindings[2];
        // Registers the include as a child binding so that rebinds and lifecycle changes reach it.
        setContainedBinding(this.addProfileBinding);
        // pictureContainer is bindings[1], the view that hosts the include, and its mapping tag is
        // cleared as well.
        this.pictureContainer.setTag(null);
        // Stores this binding on the root view so that a later bind on the same view can find it.
        setRootTag(root);
        // This must run last, because invalidateAll calls addProfileBinding.invalidateAll() and
        // would fail if that field were not yet assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Writes under the same lock that executeBindings uses to read and reset the flags.
        synchronized(this) {
                // Bit 0 is the only flag executeBindings tests, so setting it forces the fixed
                // values to be applied again.
                mDirtyFlags = 1L;
        }
        addProfileBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // If the included binding has work pending, this binding also reports pending work, even
        // when its own flags are clear.
        if (addProfileBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables, so any id is accepted and ignored, and the method
        // still reports true.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        addProfileBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change ever triggers a rebind through this
        // path.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and resets the flags under the lock. An invalidation that arrives during
            // this pass sets the bit again and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        if ((dirtyFlags & 0x1L) != 0) {

                // Values are read from the root view's context. The included profile row gets
                // black text, a black outer circle, a plus icon, 16-size text and a hidden name.
                this.addProfileBinding.setProfileNameTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.black_text));
                this.addProfileBinding.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_black_outer_circle_background));
                this.addProfileBinding.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.plus_icon));
                this.addProfileBinding.setProfileNameTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
                this.addProfileBinding.setProfileNameVisibility(false);
        }
        // Runs after the setters so that the child applies these values in this same pass.
        executeBindingsOn(addProfileBinding);
    }
	// dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
