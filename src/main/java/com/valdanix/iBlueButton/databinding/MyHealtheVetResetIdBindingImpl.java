/*
 * Binds the reset-id layout. mapBindings fills an 11-entry slot array from the root, and the
 * private constructor passes slots 3 to 10 to the superclass fields, while slots 0, 1 and 2 stay
 * local. Slot 1 holds an included profile layout whose binding, in slot 2, is the only thing
 * executeBindings writes to. When the single dirty bit is set, it applies white text, a white
 * outer-circle background, an edit icon, a text size from resources and a visible profile name.
 * The bit is then cleared, and the include's own pending work runs after that.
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

public class MyHealtheVetResetIdBindingImpl extends MyHealtheVetResetIdBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 11 slots in all: 0 is the root, 1 and 2 belong to the include, and 3 to 10 are the id'd
        // views below.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        // Ties the include_profile tag inside slot 1 to slot 2 and to its layout resource.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {com.valdanix.iBlueButton.R.layout.include_profile});
        // The logo, the credential fields, the checkbox and the two containers take slots 3 to 10.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.va_container, 3);
        sViewsWithIds.put(R.id.va_logo, 4);
        sViewsWithIds.put(R.id.va_username_password_container, 5);
        sViewsWithIds.put(R.id.va_username, 6);
        sViewsWithIds.put(R.id.va_password, 7);
        sViewsWithIds.put(R.id.show_password_cb, 8);
        sViewsWithIds.put(R.id.get_record_container, 9);
        sViewsWithIds.put(R.id.create_edit_container, 10);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final RelativeLayout mboundView1;
    /**
     * The include's binding; every styling call and all forwarding go to this object.
     */
    @NonNull
    private final IncludeProfileBinding mboundView2;

    public MyHealtheVetResetIdBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count 11 must match the IncludedLayouts size above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private MyHealtheVetResetIdBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order: create-edit container is slot 10,
        // get-record container slot 9, checkbox slot 8, and so on down to the credential container
        // at slot 5.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[8]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.EditText) bindings[7]
            , (android.widget.EditText) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            );
        // The superclass has no root field, so slot 0 is kept here and its mapping tag is cleared
        // on this reference.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (IncludeProfileBinding) bindings[2];
        // Makes the include a child of this binding, so it is tied to this binding rather than
        // rebinding on its own.
        setContainedBinding(this.mboundView2);
        // Attaches this binding to the root view so it can be looked up from that view.
        setRootTag(root);
        // Starts dirty, so the first pass styles the include.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The only flag is 0x1L, so assigning it is the same as setting that bit.
                mDirtyFlags = 0x1L;
        }
        // Invalidates the include too, so both are rebound together.
        mboundView2.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checked under the same lock used when the flags are written.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The include's pending work makes this binding pending as well.
        if (mboundView2.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables are declared, so any id is accepted without effect.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The include gets the same owner, so its observations follow the same lifecycle.
        mboundView2.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so this returns false and no rebind is scheduled.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and reset are one locked step, so an invalidation during binding sets the bit
        // again for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Entered only when invalidateAll or the all-ones initial value left the bit set.
        if ((dirtyFlags & 0x1L) != 0) {
            mboundView2.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView2.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView2.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            // getDimension yields pixels as a float, already scaled for the display.
            mboundView2.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView2.setProfileNameVisibility(true);
        }
        // Runs the include's pending bindings on every pass, independent of this binding's flag.
        executeBindingsOn(mboundView2);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
