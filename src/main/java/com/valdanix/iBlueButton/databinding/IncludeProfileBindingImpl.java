/*
 * Implements the profile binding by recording in a bit mask which bindable variables changed and
 * applying only those to the views when executeBindings runs. Each setter stores its value, sets
 * its bit under the object's lock, notifies listeners with its id and requests a rebind.
 * executeBindings takes and clears the mask under the same lock, then updates the name text, the
 * outer circle background and the pencil icon. Every check there also tests the full-rebind bit
 * that invalidateAll sets, so the first pass after construction applies all five values.
 */
package com.valdanix.iBlueButton.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class IncludeProfileBindingImpl extends IncludeProfileBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_container, 4);
        sViewsWithIds.put(R.id.picture_iv, 5);
    }

    public IncludeProfileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns a six-slot array that the private constructor reads by fixed index,
        // so the slots must agree with sViewsWithIds (4 and 5) and with the casts below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private IncludeProfileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            );
        // Clears the tags on the views from slots 0 to 3 once they have been located; the two
        // views found by id in sViewsWithIds keep theirs.
        this.nameTv.setTag(null);
        this.outerProfileCircle.setTag(null);
        this.pencilIv.setTag(null);
        this.profileContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The mask is replaced rather than ORed: 0x20 alone is enough because every update check
        // in executeBindings includes that bit.
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Each id here matches the one its setter passes to notifyPropertyChanged; for example, 4
        // reaches setMyTextSize, which then notifies 4. An unknown id returns false and changes
        // nothing. A null for the int, float or boolean variable fails on unboxing with a
        // NullPointerException, and a value of the wrong boxed type fails with a
        // ClassCastException.
        if (3 == variableId) {
            setMyTextColor((int) variable);
        }
        else if (4 == variableId) {
            setMyTextSize((float) variable);
        }
        else if (1 == variableId) {
            setActionIconDrawable((Drawable) variable);
        }
        else if (2 == variableId) {
            setImageOuterCircleDrawable((Drawable) variable);
        }
        else if (7 == variableId) {
            setProfileNameVisibility((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setMyTextColor(int MyTextColor) {
        this.mMyTextColor = MyTextColor;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The other four setters follow the same pattern, each with its own bit and id.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setMyTextSize(float MyTextSize) {
        this.mMyTextSize = MyTextSize;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setActionIconDrawable(@Nullable Drawable ActionIconDrawable) {
        this.mActionIconDrawable = ActionIconDrawable;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setImageOuterCircleDrawable(@Nullable Drawable ImageOuterCircleDrawable) {
        this.mImageOuterCircleDrawable = ImageOuterCircleDrawable;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setProfileNameVisibility(boolean ProfileNameVisibility) {
        this.mProfileNameVisibility = ProfileNameVisibility;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The base constructor received a local field count of 0, so no observable fields are
        // registered and there is no field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the mask under the lock means a setter called during this pass sets
        // a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Values are copied into locals once, so every view in this pass uses the same snapshot
        // even if a setter changes a field meanwhile.
        int myTextColor = mMyTextColor;
        float myTextSize = mMyTextSize;
        android.graphics.drawable.Drawable actionIconDrawable = mActionIconDrawable;
        android.graphics.drawable.Drawable imageOuterCircleDrawable = mImageOuterCircleDrawable;
        boolean profileNameVisibility = mProfileNameVisibility;
        int profileNameVisibilityViewVISIBLEViewGONE = 0;

        if ((dirtyFlags & 0x30L) != 0) {
            if (profileNameVisibility) {
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x40L;
            }
        }
        if ((dirtyFlags & 0x30L) != 0) {

            profileNameVisibilityViewVISIBLEViewGONE = ((profileNameVisibility) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0x30 is the visibility bit 0x10 or the full-rebind bit 0x20. After only
        // setProfileNameVisibility(false) the mask is 0x10, so nameTv becomes GONE and the checks
        // below are all skipped.
        if ((dirtyFlags & 0x30L) != 0) {

            this.nameTv.setVisibility(profileNameVisibilityViewVISIBLEViewGONE);
        }
        // Example: after only setMyTextSize the mask is 0x2. That matches 0x22 here but none of
        // 0x30, 0x21, 0x28 or 0x24, so only the text size is reapplied.
        if ((dirtyFlags & 0x22L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.nameTv, myTextSize);
        }
        if ((dirtyFlags & 0x21L) != 0) {

            this.nameTv.setTextColor(myTextColor);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.outerProfileCircle, imageOuterCircleDrawable);
        }
        if ((dirtyFlags & 0x24L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.pencilIv, actionIconDrawable);
        }
    }
    // One bit per variable (0x1..0x10); 0x20 forces a full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
