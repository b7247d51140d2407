/*
 * Declares the typed views of a sign-in style layout: a logo inside a container, username and
 * password EditTexts inside their own container, a checkbox for showing the password, and two
 * RelativeLayout containers named for getting a record and for creating or editing. It also
 * provides the static factories that inflate or bind R.layout.my_healthe_vet_reset_id. All inflate
 * overloads go through inflateInternal, bind goes through the library's bind with the same
 * resource id, and overloads without a component use DataBindingUtil's default. Unlike the medical
 * history binding, there is no root field here.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class MyHealtheVetResetIdBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout createEditContainer;
    @NonNull
    public final RelativeLayout getRecordContainer;
    /**
     * An AppCompat checkbox, so the constructor casts its slot to AppCompatCheckBox and not to the
     * framework CheckBox.
     */
    @NonNull
    public final AppCompatCheckBox showPasswordCb;
    @NonNull
    public final RelativeLayout vaContainer;
    @NonNull
    public final ImageView vaLogo;
    /**
     * The password field. Its input type and any toggling by showPasswordCb are outside this
     * binding.
     */
    @NonNull
    public final EditText vaPassword;
    @NonNull
    public final EditText vaUsername;
    @NonNull
    public final RelativeLayout vaUsernamePasswordContainer;

    /**
     * The fields are final and assigned once here, in this parameter order, from the slots the
     * subclass maps.
     */
    protected MyHealtheVetResetIdBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RelativeLayout createEditContainer
        , RelativeLayout getRecordContainer
        , AppCompatCheckBox showPasswordCb
        , RelativeLayout vaContainer
        , ImageView vaLogo
        , EditText vaPassword
        , EditText vaUsername
        , RelativeLayout vaUsernamePasswordContainer
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.createEditContainer = createEditContainer;
        this.getRecordContainer = getRecordContainer;
        this.showPasswordCb = showPasswordCb;
        this.vaContainer = vaContainer;
        this.vaLogo = vaLogo;
        this.vaPassword = vaPassword;
        this.vaUsername = vaUsername;
        this.vaUsernamePasswordContainer = vaUsernamePasswordContainer;
    }

    @NonNull
    public static MyHealtheVetResetIdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Fills in the default component and keeps the caller's parent and attach choice.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static MyHealtheVetResetIdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true the new view is added to root; with it false, root only supplies
        // layout parameters.
        return ViewDataBinding.<MyHealtheVetResetIdBinding>inflateInternal(inflater, com.valdanix.iBlueButton.R.layout.my_healthe_vet_reset_id, root, attachToRoot, component);
    }
    @NonNull
    public static MyHealtheVetResetIdBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static MyHealtheVetResetIdBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates detached, with no parent layout parameters.
        return ViewDataBinding.<MyHealtheVetResetIdBinding>inflateInternal(inflater, com.valdanix.iBlueButton.R.layout.my_healthe_vet_reset_id, null, false, component);
    }
    public static MyHealtheVetResetIdBinding bind(@NonNull View view) {
        // For a view already inflated from my_healthe_vet_reset_id, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MyHealtheVetResetIdBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type after the library finds the binding by layout id.
        return (MyHealtheVetResetIdBinding)bind(component, view, com.valdanix.iBlueButton.R.layout.my_healthe_vet_reset_id);
    }
}
