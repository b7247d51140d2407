/*
 * Connects an inflated onboarding layout to typed view fields and styles the include_profile
 * layout nested inside it. The constructor maps the view tree into a 15-slot array, passes the
 * views that have ids to the base class, registers the nested IncludeProfileBinding and marks
 * everything dirty. When a rebind runs, executeBindings gives the nested binding a white text
 * colour, a white outer-circle drawable, the edit icon, the 16 text-size dimension and a visible
 * profile name, then runs that binding's own pending work. The dirty flag is guarded by the
 * instance lock, and invalidation, pending checks and the lifecycle owner are all passed on to the
 * nested binding.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class OnboardingMyHealtheVetBindingImpl extends OnboardingMyHealtheVetBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static  {
        // Fifteen slots: slot 0 is the outer layout, slot 1 the container holding the include,
        // slot 2 the include_profile binding, and slots 3 through 14 the views with ids listed
        // below.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {R.layout.include_profile});
        sViewsWithIds = new android.util.SparseIntArray();
        // Each entry maps a view id to its slot in the bindings array, and the constructor reads
        // the slots back by the same numbers, so changing a number here means changing the
        // matching cast below.
        sViewsWithIds.put(R.id.root, 3);
        sViewsWithIds.put(R.id.profile_container, 4);
        sViewsWithIds.put(R.id.my_healthe_vet_container, 5);
        sViewsWithIds.put(R.id.my_healthe_vet, 6);
        sViewsWithIds.put(R.id.va_username_password_container, 7);
        sViewsWithIds.put(R.id.va_username, 8);
        sViewsWithIds.put(R.id.va_password, 9);
        sViewsWithIds.put(R.id.show_password_cb, 10);
        sViewsWithIds.put(R.id.download_container, 11);
        sViewsWithIds.put(R.id.text1, 12);
        sViewsWithIds.put(R.id.create_edit_account_container, 13);
        sViewsWithIds.put(R.id.not_now_container, 14);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout outerLayout;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @Nullable
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding mboundView11;

    public OnboardingMyHealtheVetBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private OnboardingMyHealtheVetBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are positional: each slot is cast to the type the base constructor expects at
        // that position, so reordering either side fails the cast or wires the wrong view to a
        // field.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.EditText) bindings[9]
            , (android.widget.EditText) bindings[8]
            , (android.widget.RelativeLayout) bindings[7]
            );
        this.outerLayout = (android.widget.RelativeLayout) bindings[0];
        this.outerLayout.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        setContainedBinding(this.mboundView11);
        setRootTag(root);
        // Replaces the all-ones starting value of mDirtyFlags with 0x1 and schedules the first
        // bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used, and setting it makes the next executeBindings apply the
                // profile styling again.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared together under the lock, so an invalidation that
            // arrives while bindings run sets the bit again for another pass instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            // Example: after invalidateAll, dirtyFlags is 0x1, so 0x1 & 0x1 is nonzero and the
            // setters run; a later call finds 0 and skips them.
            if ((dirtyFlags & 0x1L) != 0) {

                    mboundView11.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
                    mboundView11.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
                    mboundView11.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
                    mboundView11.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
                    mboundView11.setProfileNameVisibility(true);
            }
        // This runs after the setters so that the nested binding applies the values it was just
        // given in this same pass.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
