/*
 * Exposes typed final references to twelve views of the onboarding_my_healthe_vet layout:
 * containers, an image, a text view, two EditText inputs and an AppCompatCheckBox. Each factory
 * resolves to ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.onboarding_my_healthe_vet. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). A concrete subclass locates the views and passes them to
 * the protected constructor, which assigns each field once.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

/**
 * Abstract: the views can only be supplied by a subclass that maps the inflated tree onto these
 * fields.
 */
public abstract class OnboardingMyHealtheVetBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout createEditAccountContainer;

  @NonNull
  public final RelativeLayout downloadContainer;

  @NonNull
  public final ImageView myHealtheVet;

  @NonNull
  public final RelativeLayout myHealtheVetContainer;

  @NonNull
  public final RelativeLayout notNowContainer;

  @NonNull
  public final RelativeLayout profileContainer;

  @NonNull
  public final RelativeLayout root;

  /**
   * Typed as AppCompatCheckBox, so callers can use its checked state directly without a cast.
   */
  @NonNull
  public final AppCompatCheckBox showPasswordCb;

  @NonNull
  public final TextView text1;

  /**
   * vaPassword and vaUsername are the two editable fields; their text is read from the EditText
   * itself, because no value is bound to them here.
   */
  @NonNull
  public final EditText vaPassword;

  @NonNull
  public final EditText vaUsername;

  @NonNull
  public final RelativeLayout vaUsernamePasswordContainer;

  /**
   * Twelve views are passed positionally, so a subclass must supply them in exactly this order.
   */
  protected OnboardingMyHealtheVetBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout createEditAccountContainer,
      RelativeLayout downloadContainer, ImageView myHealtheVet,
      RelativeLayout myHealtheVetContainer, RelativeLayout notNowContainer,
      RelativeLayout profileContainer, RelativeLayout root, AppCompatCheckBox showPasswordCb,
      TextView text1, EditText vaPassword, EditText vaUsername,
      RelativeLayout vaUsernamePasswordContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createEditAccountContainer = createEditAccountContainer;
    this.downloadContainer = downloadContainer;
    this.myHealtheVet = myHealtheVet;
    this.myHealtheVetContainer = myHealtheVetContainer;
    this.notNowContainer = notNowContainer;
    this.profileContainer = profileContainer;
    this.root = root;
    this.showPasswordCb = showPasswordCb;
    this.text1 = text1;
    this.vaPassword = vaPassword;
    this.vaUsername = vaUsername;
    this.vaUsernamePasswordContainer = vaUsernamePasswordContainer;
  }

  @NonNull
  public static OnboardingMyHealtheVetBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the component overload so that the default component is applied in one place.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static OnboardingMyHealtheVetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the component overload, using the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingMyHealtheVetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the new tree to root; false only borrows root's layout parameters.
    return ViewDataBinding.<OnboardingMyHealtheVetBinding>inflateInternal(inflater, R.layout.onboarding_my_healthe_vet, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static OnboardingMyHealtheVetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is detached and has no parent layout parameters.
    return ViewDataBinding.<OnboardingMyHealtheVetBinding>inflateInternal(inflater, R.layout.onboarding_my_healthe_vet, null, false, component);
  }

  public static OnboardingMyHealtheVetBinding bind(@NonNull View view) {
    // Binds an already inflated view with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OnboardingMyHealtheVetBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast only succeeds for a view inflated from onboarding_my_healthe_vet; the layout id is
    // passed so the base class can select the matching binding.
    return (OnboardingMyHealtheVetBinding)bind(component, view, R.layout.onboarding_my_healthe_vet);
  }
}
