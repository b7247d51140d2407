/*
 * Connects the onboarding_tricare views to the fields of OnboardingTricareBinding and styles the
 * include_profile layout nested in the profile container. The constructor maps the tree into a
 * 14-slot array, passes the views with ids to the base class, keeps the outer layout and the
 * include's parent privately, registers the nested IncludeProfileBinding and marks everything
 * dirty. On a rebind, the nested binding gets a white text colour, a white outer-circle drawable,
 * the edit icon, the 16 text-size dimension and a visible profile name before its own bindings
 * run. Flag access is synchronized on the instance.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class OnboardingTricareBindingImpl extends OnboardingTricareBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static  {
        // Fourteen slots: slot 0 is the outer layout, slot 1 the parent of the include, slot 2 the
        // include_profile binding, and slots 3 to 13 the views with ids.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {R.layout.include_profile});
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers here must match the indices cast in the constructor, since the bindings
        // array is read back by position.
        sViewsWithIds.put(R.id.root, 3);
        sViewsWithIds.put(R.id.profile_container, 4);
        sViewsWithIds.put(R.id.tricare_container, 5);
        sViewsWithIds.put(R.id.tricare_logo, 6);
        sViewsWithIds.put(R.id.download_container, 7);
        sViewsWithIds.put(R.id.text1_container, 8);
        sViewsWithIds.put(R.id.instructions_tv, 9);
        sViewsWithIds.put(R.id.text1, 10);
        sViewsWithIds.put(R.id.create_edit_account_container, 11);
        sViewsWithIds.put(R.id.not_now_container, 12);
        sViewsWithIds.put(R.id.not_now_container_tv, 13);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout outerLayout;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @Nullable
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding mboundView11;

    public OnboardingTricareBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private OnboardingTricareBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each slot is cast to the type the base constructor expects at that position, for example
        // slot 6, tricare_logo, becomes the ImageView argument.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.ImageView) bindings[6]
            );
        this.outerLayout = (android.widget.RelativeLayout) bindings[0];
        this.outerLayout.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        // Views located by tag instead of id have their tag cleared once they are captured.
        this.mboundView1.setTag(null);
        this.mboundView11 = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        // Registering the include makes it a child binding of this one, which is why invalidateAll
        // and hasPendingBindings also check mboundView11.
        setContainedBinding(this.mboundView11);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones initial flag value, so that only bit 0, the styling flag,
                // is pending.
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
            // Copying and clearing under the lock means an invalidation during this pass sets bit
            // 0 again rather than being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            // Example: the first pass sees 0x1 and applies the styling; later passes see 0 and
            // only run the nested binding.
            if ((dirtyFlags & 0x1L) != 0) {

                    mboundView11.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
                    mboundView11.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
                    mboundView11.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
                    mboundView11.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
                    mboundView11.setProfileNameVisibility(true);
            }
        // The nested binding executes after receiving its values, so it draws them in the same
        // frame.
        executeBindingsOn(mboundView11);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
