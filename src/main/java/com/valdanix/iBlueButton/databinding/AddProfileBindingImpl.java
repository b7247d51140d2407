/*
 * Concrete add_profile binding that locates its views once, records changed bindable values in a
 * bit mask, and pushes only the changed values onto the views. The constructor maps the root's
 * view tree into a six-slot array, hands those views to AddProfileBinding, clears their lookup
 * tags and marks everything dirty. Each setter stores its value, sets one dirty bit under the
 * object lock, notifies listeners and requests a rebind. executeBindings then takes and clears the
 * mask in one locked step and applies each value whose own bit, or the invalidate-all bit, is set.
 */
package com.valdanix.iBlueButton.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.BR;
import com.valdanix.iBlueButton.R;

public class AddProfileBindingImpl extends AddProfileBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views found by android:id go to slots 4 (image_container) and 5 (picture_iv); slots 0 to
        // 3 hold the views whose tags the constructor later clears.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.image_container, 4);
        sViewsWithIds.put(R.id.picture_iv, 5);
    }

    public AddProfileBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the number of slots in the array that mapBindings fills.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private AddProfileBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: slot 3 is nameTv, slot 1 is outerProfileCircle
        // and slot 2 is pencilIv, so changing these indexes rewires the fields. The 0 means no
        // observable local fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            );
        // The four views with bound values drop the tags used to find them; setRootTag then
        // attaches this binding to the root view.
        this.addProfileContainer.setTag(null);
        this.nameTv.setTag(null);
        this.outerProfileCircle.setTag(null);
        this.pencilIv.setTag(null);
        setRootTag(root);
        // Marks every value dirty, so the first executeBindings applies all five values, including
        // their defaults.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is the invalidate-all bit. Assigning it without OR-ing is enough, because
                // every check in executeBindings includes 0x20.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still owed. The field starts with all bits set, so the
            // binding counts as pending even before the constructor's invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (6 == variableId) {
            setProfileNameTextSize((float) variable);
        }
        else if (5 == variableId) {
            setProfileNameTextColor((int) variable);
        }
        else if (1 == variableId) {
            setActionIconDrawable((android.graphics.drawable.Drawable) variable);
        }
        else if (2 == variableId) {
            setImageOuterCircleDrawable((android.graphics.drawable.Drawable) variable);
        }
        else if (7 == variableId) {
            setProfileNameVisibility((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Every setter follows the same steps: store the value, set its bit under the lock, notify,
     * then request a rebind. For example, setting size and then color leaves mDirtyFlags at 0x3
     * until the next executeBindings.
     */
    @Override
    public void setProfileNameTextSize(float ProfileNameTextSize) {
        this.mProfileNameTextSize = ProfileNameTextSize;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.profileNameTextSize);
        super.requestRebind();
    }
    @Override
    public void setProfileNameTextColor(int ProfileNameTextColor) {
        this.mProfileNameTextColor = ProfileNameTextColor;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.profileNameTextColor);
        super.requestRebind();
    }
    @Override
    public void setActionIconDrawable(@Nullable android.graphics.drawable.Drawable ActionIconDrawable) {
        this.mActionIconDrawable = ActionIconDrawable;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.actionIconDrawable);
        super.requestRebind();
    }
    @Override
    public void setImageOuterCircleDrawable(@Nullable android.graphics.drawable.Drawable ImageOuterCircleDrawable) {
        this.mImageOuterCircleDrawable = ImageOuterCircleDrawable;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.imageOuterCircleDrawable);
        super.requestRebind();
    }
    @Override
    public void setProfileNameVisibility(boolean ProfileNameVisibility) {
        this.mProfileNameVisibility = ProfileNameVisibility;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.profileNameVisibility);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a setter running during binding sets its bit
        // in the fresh mask and gets a later pass, instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The fields are read after the mask is cleared, so a value changed in between is applied
        // now and applied again on the next pass.
        float profileNameTextSize = mProfileNameTextSize;
        int profileNameTextColor = mProfileNameTextColor;
        android.graphics.drawable.Drawable actionIconDrawable = mActionIconDrawable;
        android.graphics.drawable.Drawable imageOuterCircleDrawable = mImageOuterCircleDrawable;
        boolean profileNameVisibility = mProfileNameVisibility;
        int androidxDatabindingViewDataBindingSafeUnboxProfileNameVisibility = 0;

        // 0x30 combines the visibility bit with invalidate-all. Bit 0x80 records true and 0x40
        // records false; true maps to View.VISIBLE and false to View.GONE, which removes the name
        // from layout rather than only hiding it.
        if ((dirtyFlags & 0x30L) != 0) {
            if((dirtyFlags & 0x30L) != 0) {
                if(profileNameVisibility) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            
            androidxDatabindingViewDataBindingSafeUnboxProfileNameVisibility = ((profileNameVisibility) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0x21 is text size or invalidate-all; each later mask pairs one value bit with 0x20 in
        // the same way, so after invalidateAll every view property is written once.
        if ((dirtyFlags & 0x21L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.nameTv, profileNameTextSize);
        }
        if ((dirtyFlags & 0x22L) != 0) {

            this.nameTv.setTextColor(profileNameTextColor);
        }
        if ((dirtyFlags & 0x30L) != 0) {

            this.nameTv.setVisibility(androidxDatabindingViewDataBindingSafeUnboxProfileNameVisibility);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            // The outer-circle drawable becomes the view's background, not its image source.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.outerProfileCircle, imageOuterCircleDrawable);
        }
        if ((dirtyFlags & 0x24L) != 0) {

            // The action icon becomes the pencil view's image drawable; a null drawable is passed
            // on as given.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.pencilIv, actionIconDrawable);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): profileNameTextSize
        flag 1 (0x2L): profileNameTextColor
        flag 2 (0x4L): actionIconDrawable
        flag 3 (0x8L): imageOuterCircleDrawable
        flag 4 (0x10L): profileNameVisibility
        flag 5 (0x20L): invalidate all
        flag 6 (0x40L): profileNameVisibility is false
        flag 7 (0x80L): profileNameVisibility is true
    flag mapping end*/
}
