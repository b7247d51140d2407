/*
 * Binds the lab results layout, a scrolling screen made of many category containers, each with a
 * button and an icon. A static table gives each view id a slot in a 72-entry array. The library's
 * mapBindings fills that array from the inflated root, and the private constructor passes the
 * slots to the superclass as typed fields. Slot 1 is a RelativeLayout holding an included profile
 * layout, whose binding sits in slot 2. One dirty bit drives the work: invalidateAll sets it and
 * asks for a rebind, and executeBindings clears it and pushes fixed styling into the included
 * binding before running that binding's own pending work.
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

public class LabResultsBindingImpl extends LabResultsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The size 72 is the total number of binding slots, indexes 0 to 71. It must equal the
        // count passed to mapBindings in the public constructor and exceed the highest slot in
        // sViewsWithIds, which is 71.
        sIncludes = new ViewDataBinding.IncludedLayouts(72);
        // The include placed inside the view in slot 1 gets slot 2. The three parallel arrays pair
        // the include tag name, its slot and its layout resource, so they must stay the same
        // length and order.
        sIncludes.setIncludes(1, 
            new String[] {"include_profile"},
            new int[] {2},
            new int[] {com.valdanix.iBlueButton.R.layout.include_profile});
        // Maps each R.id to its slot for views that have an id but no binding expression. Slots 3
        // to 71 come only from here; slot 0 is the root, and slots 1 and 2 are set by the include
        // entry above.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollview_container, 3);
        sViewsWithIds.put(R.id.scrollview, 4);
        sViewsWithIds.put(R.id.header, 5);
        sViewsWithIds.put(R.id.button_background_color_container, 6);
        sViewsWithIds.put(R.id.button_container, 7);
        sViewsWithIds.put(R.id.no_data_container, 8);
        sViewsWithIds.put(R.id.metabolic_container, 9);
        sViewsWithIds.put(R.id.metabolic_button, 10);
        sViewsWithIds.put(R.id.new_icon_metabolic, 11);
        sViewsWithIds.put(R.id.microbiology_container, 12);
        sViewsWithIds.put(R.id.microbioloty_button, 13);
        sViewsWithIds.put(R.id.new_icon_microbiology, 14);
        sViewsWithIds.put(R.id.urinalysis_container, 15);
        sViewsWithIds.put(R.id.urinalysis_button, 16);
        sViewsWithIds.put(R.id.new_icon_urinalysis, 17);
        sViewsWithIds.put(R.id.hematology_container, 18);
        sViewsWithIds.put(R.id.hematology_button, 19);
        sViewsWithIds.put(R.id.new_icon_hematology, 20);
        sViewsWithIds.put(R.id.coagulation_container, 21);
        sViewsWithIds.put(R.id.coagulation_button, 22);
        sViewsWithIds.put(R.id.new_icon_coagulation, 23);
        sViewsWithIds.put(R.id.n32557_container, 24);
        sViewsWithIds.put(R.id.n32557_button, 25);
        sViewsWithIds.put(R.id.new_icon_n32557, 26);
        sViewsWithIds.put(R.id.iron_container, 27);
        sViewsWithIds.put(R.id.iron_button, 28);
        sViewsWithIds.put(R.id.new_icon_iron, 29);
        sViewsWithIds.put(R.id.lipid_container, 30);
        sViewsWithIds.put(R.id.lipid_button, 31);
        sViewsWithIds.put(R.id.new_icon_lipid, 32);
        sViewsWithIds.put(R.id.thyroid_container, 33);
        sViewsWithIds.put(R.id.thyroid_button, 34);
        sViewsWithIds.put(R.id.new_icon_thyroid, 35);
        sViewsWithIds.put(R.id.nutrition_container, 36);
        sViewsWithIds.put(R.id.nutrition_button, 37);
        sViewsWithIds.put(R.id.new_icon_nutrition, 38);
        sViewsWithIds.put(R.id.endocrine_container, 39);
        sViewsWithIds.put(R.id.endocrine_button, 40);
        sViewsWithIds.put(R.id.new_icon_endocrine, 41);
        sViewsWithIds.put(R.id.genetics_container, 42);
        sViewsWithIds.put(R.id.genetics_button, 43);
        sViewsWithIds.put(R.id.new_icon_genetics, 44);
        sViewsWithIds.put(R.id.connective_tissue_container, 45);
        sViewsWithIds.put(R.id.connective_tissue_button, 46);
        sViewsWithIds.put(R.id.new_icon_connective, 47);
        sViewsWithIds.put(R.id.biomarkers_container, 48);
        sViewsWithIds.put(R.id.biomarkers_button, 49);
        sViewsWithIds.put(R.id.new_icon_biomarkers, 50);
        sViewsWithIds.put(R.id.cardiology_container, 51);
        sViewsWithIds.put(R.id.cardioloty_button, 52);
        sViewsWithIds.put(R.id.new_icon_cardiology, 53);
        sViewsWithIds.put(R.id.infectious_disease_container, 54);
        sViewsWithIds.put(R.id.infectious_disease_button, 55);
        sViewsWithIds.put(R.id.new_icon_infectious, 56);
        sViewsWithIds.put(R.id.n303610_container, 57);
        sViewsWithIds.put(R.id.n303610_button, 58);
        sViewsWithIds.put(R.id.new_icon_n303610, 59);
        sViewsWithIds.put(R.id.pathology_container, 60);
        sViewsWithIds.put(R.id.pathology_button, 61);
        sViewsWithIds.put(R.id.new_icon_pathology, 62);
        sViewsWithIds.put(R.id.other_results_container, 63);
        sViewsWithIds.put(R.id.other_results_button, 64);
        sViewsWithIds.put(R.id.new_icon_other_results, 65);
        sViewsWithIds.put(R.id.other_cardiology_test_container, 66);
        sViewsWithIds.put(R.id.other_cardiology_test_button, 67);
        sViewsWithIds.put(R.id.new_icon_other_cardiology, 68);
        sViewsWithIds.put(R.id.other_container, 69);
        sViewsWithIds.put(R.id.other_button, 70);
        sViewsWithIds.put(R.id.new_icon_other, 71);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView1;
    /**
     * The included profile layout's binding. executeBindings styles it, and this class forwards
     * invalidation, pending-binding checks and the lifecycle owner to it.
     */
    @NonNull
    private final IncludeProfileBinding mboundView2;

    /**
     * mapBindings walks the view tree under root and returns a 72-element array indexed by the
     * slots declared above. Views that have no id and no slot are not stored in it.
     */
    public LabResultsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 72, sIncludes, sViewsWithIds));
    }
    private LabResultsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observable local fields, which is why onFieldChange never has
        // work to do. The casts follow the superclass parameter order, not slot order: the first
        // argument is slot 49 and the root RelativeLayout is slot 0. A view whose class differs
        // from its cast throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[49]
            , (android.widget.RelativeLayout) bindings[48]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[51]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[22]
            , (android.widget.RelativeLayout) bindings[21]
            , (android.widget.TextView) bindings[46]
            , (android.widget.RelativeLayout) bindings[45]
            , (android.widget.TextView) bindings[40]
            , (android.widget.RelativeLayout) bindings[39]
            , (android.widget.TextView) bindings[43]
            , (android.widget.RelativeLayout) bindings[42]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[19]
            , (android.widget.RelativeLayout) bindings[18]
            , (android.widget.TextView) bindings[55]
            , (android.widget.RelativeLayout) bindings[54]
            , (android.widget.TextView) bindings[28]
            , (android.widget.RelativeLayout) bindings[27]
            , (android.widget.TextView) bindings[31]
            , (android.widget.RelativeLayout) bindings[30]
            , (android.widget.TextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[58]
            , (android.widget.RelativeLayout) bindings[57]
            , (android.widget.TextView) bindings[25]
            , (android.widget.RelativeLayout) bindings[24]
            , (android.widget.ImageView) bindings[50]
            , (android.widget.ImageView) bindings[53]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.ImageView) bindings[47]
            , (android.widget.ImageView) bindings[41]
            , (android.widget.ImageView) bindings[44]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.ImageView) bindings[56]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[59]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.ImageView) bindings[38]
            , (android.widget.ImageView) bindings[71]
            , (android.widget.ImageView) bindings[68]
            , (android.widget.ImageView) bindings[65]
            , (android.widget.ImageView) bindings[62]
            , (android.widget.ImageView) bindings[35]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.TextView) bindings[37]
            , (android.widget.RelativeLayout) bindings[36]
            , (android.widget.TextView) bindings[70]
            , (android.widget.TextView) bindings[67]
            , (android.widget.RelativeLayout) bindings[66]
            , (android.widget.RelativeLayout) bindings[69]
            , (android.widget.TextView) bindings[64]
            , (android.widget.RelativeLayout) bindings[63]
            , (android.widget.TextView) bindings[61]
            , (android.widget.RelativeLayout) bindings[60]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ScrollView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[34]
            , (android.widget.RelativeLayout) bindings[33]
            , (android.widget.TextView) bindings[16]
            , (android.widget.RelativeLayout) bindings[15]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        // Clears the tag that mapBindings used to find this view, so no leftover tag remains on
        // it.
        this.mboundView1.setTag(null);
        this.mboundView2 = (IncludeProfileBinding) bindings[2];
        // Registers the include's binding as a child of this one, so it is tied to this binding
        // rather than rebinding on its own.
        setContainedBinding(this.mboundView2);
        this.root.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Starts with the bit set, so the first executeBindings applies the profile styling.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1L is the only flag this layout uses, so plain assignment is enough. The field
                // starts as all ones, which also passes the 0x1L test.
                mDirtyFlags = 0x1L;
        }
        // The child is invalidated too, so the next pass redraws the include as well as this
        // layout.
        mboundView2.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The lock guards mDirtyFlags, which invalidateAll and executeBindings also touch under
        // the same lock.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The child's pending state counts as pending here, so a caller waiting on this binding
        // also waits on the include.
        if (mboundView2.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables. Any id and value are ignored, and true is returned.
        boolean variableSet = true;
            return variableSet;
    }

    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The owner is forwarded so the included binding observes with the same lifecycle as this
        // one.
        mboundView2.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields nothing is ever registered for observation, so this returns false
        // and never schedules a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies the flags and clears them in one locked step. An invalidateAll that arrives while
        // binding runs sets the bit again and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs only on the first bind or after invalidateAll. The color, drawables and size are
        // read again from the root view's context each time.
        if ((dirtyFlags & 0x1L) != 0) {
            mboundView2.setMyTextColor(androidx.core.content.ContextCompat.getColor(getRoot().getContext(), R.color.white));
            mboundView2.setImageOuterCircleDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.profile_white_outer_circle_background));
            mboundView2.setActionIconDrawable(androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), R.drawable.edit_icon));
            // getDimension returns the size in pixels as a float, already scaled for the display's
            // density.
            mboundView2.setMyTextSize(getRoot().getContext().getResources().getDimension(R.dimen.text_size_16));
            mboundView2.setProfileNameVisibility(true);
        }
        // Runs outside the flag check, so the include's own pending changes are applied on every
        // pass, even when this layout has nothing new.
        executeBindingsOn(mboundView2);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
