/*
 * Binds the update_records layout. The constructor asks mapBindings for 39 slots, passes the 36
 * views that carry ids to the parent constructor, and keeps the root, the include container and
 * the included include_profile binding for itself. One dirty bit drives executeBindings, which
 * sets the included profile row to white text, a white outer circle, an edit icon, 16-size text
 * and a visible name, and then runs the child's own pass. invalidateAll, hasPendingBindings and
 * setLifecycleOwner each forward to the included binding, so parent and child stay in step. The
 * layout declares no variables or observable fields, so setVariable ignores its input and
 * onFieldChange reports no change.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public class UpdateRecordsBindingImpl extends UpdateRecordsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are 39 slots. Slot 0 is the root, slot 1 is the view that hosts the include, slot
        // 2 is the include_profile binding, and slots 3 to 38 are the views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(39);
        // Only slot 1 hosts an include, so include_profile's binding is placed in slot 2.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {com.valdanix.iBlueButton.R.layout.include_profile});
        sViewsWithIds = new android.util.SparseIntArray();
        // Each put pairs a view id with its slot. For example, R.id.update maps to 35, and
        // bindings[35] is later passed as the parent's update field.
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.scrollview, 3);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.portals_container, 4);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.medicare_container, 5);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.radio_button_medicare, 6);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.medicare_logo, 7);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_medicare_lbl_tv, 8);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_medicare_tv, 9);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_container, 10);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.radio_button_va, 11);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_logo2, 12);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_va_lbl_tv, 13);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_va_tv, 14);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_lighthouse_container, 15);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.radio_button_va_lighthouse, 16);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_lighthouse_image_container, 17);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_lighthouse_logo, 18);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.va_lighthouse_last_updated_container, 19);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_va_lighthouse_lbl_tv, 20);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_va_lighthouse_tv, 21);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.my_healthe_vet_link, 22);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.epic_container, 23);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.radio_button_epic, 24);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.epic_image_container, 25);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.epic_logo, 26);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.epic_last_updated_container, 27);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_epic_lbl_tv, 28);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_epic_tv, 29);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.tricare_container, 30);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.radio_button_tricare, 31);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.tricare_logo, 32);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_tricare_lbl_tv, 33);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.date_tricare_tv, 34);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.update, 35);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.action_button_tv, 36);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.update_bypass_payment, 37);
        sViewsWithIds.put(com.valdanix.iBlueButton.R.id.update_bypass_payment_email_json, 38);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    @NonNull
    private final com.valdanix.iBlueButton.databinding.IncludeProfileBinding includeProfileBinding;
    @NonNull
    private final android.widget.RelativeLayout includeContainer;

    public UpdateRecordsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once, filling the 39 slots from the include table,
        // the id table and the layout's own tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private UpdateRecordsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the parent's parameter order, not slot order: the first,
        // actionButtonTv, is bindings[36], and the last, vaLogo2, is bindings[12]. Many
        // neighbouring arguments share a type, so a wrong index still compiles but binds the wrong
        // view.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[14]
            , (android.widget.RelativeLayout) bindings[23]
            , (android.widget.RelativeLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[22]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.RadioButton) bindings[24]
            , (android.widget.RadioButton) bindings[6]
            , (android.widget.RadioButton) bindings[31]
            , (android.widget.RadioButton) bindings[11]
            , (android.widget.RadioButton) bindings[16]
            , (android.widget.ScrollView) bindings[3]
            , (android.widget.RelativeLayout) bindings[30]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.RelativeLayout) bindings[35]
            , (android.widget.RelativeLayout) bindings[37]
            , (android.widget.RelativeLayout) bindings[38]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[12]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clears the tag the inflated layout used so mapBindings could place the root in slot 0.
        this.rootLayout.setTag(null);
        this.includeContainer = (android.widget.RelativeLayout) bindings[1];
        // The include container has no entry in sViewsWithIds and no parent field, so it is held
        // privately here, and its mapping tag is cleared as well.
        this.includeContainer.setTag(null);
        this.includeProfileBinding = (com.valdanix.iBlueButton.databinding.IncludeProfileBinding) bindings[2];
        // Registers the include as a child binding so that rebinds and lifecycle changes reach it.
        setContainedBinding(this.includeProfileBinding);
        // Stores this binding on the root view so that a later bind on the same view can find it.
        setRootTag(root);
        // This must run last, because invalidateAll calls includeProfileBinding.invalidateAll()
        // and would fail if that field were not yet assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag executeBindings tests, so setting it forces the profile
                // row values to be applied again.
                mDirtyFlags = 1L;
        }
        includeProfileBinding.invalidateAll();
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
        if (includeProfileBinding.hasPendingBindings()) {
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
        // Passes the same owner down so that the included binding follows this binding's
        // lifecycle.
        includeProfileBinding.setLifecycleOwner(lifecycleOwner);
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
            // Snapshots and resets the flags under the lock. An invalidation that arrives mid-pass
            // sets the bit again and schedules another pass, rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        if ((dirtyFlags & 0x1L) != 0) {

                // Resources are read from the root view's context on each pass, so a rebind after
                // invalidateAll resolves the colour, drawables and dimension again.
                this.includeProfileBinding.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
                this.includeProfileBinding.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
                this.includeProfileBinding.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
                this.includeProfileBinding.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
                // Unlike the profile update screen's add_profile include, this include shows the
                // profile name.
                this.includeProfileBinding.setProfileNameVisibility(true);
        }
        // Runs after the setters so that the child applies these values in this same pass.
        executeBindingsOn(includeProfileBinding);
    }
	// dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
