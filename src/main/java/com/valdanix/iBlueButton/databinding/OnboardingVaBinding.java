/*
 * Holds non-null, typed references to the views of the onboarding_va layout, such as the logo
 * container, the download, account and not-now containers and a text view. It also offers static
 * factories that inflate the layout or bind a view that was already inflated. The non-deprecated
 * methods add the default component from DataBindingUtil and forward to the deprecated overloads.
 * Those overloads pass R.layout.onboarding_va to ViewDataBinding.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public abstract class OnboardingVaBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout createEditAccountContainer;

  @NonNull
  public final RelativeLayout downloadContainer;

  @NonNull
  public final RelativeLayout logoContainer;

  @NonNull
  public final ImageView medicareLogo;

  @NonNull
  public final RelativeLayout notNowContainer;

  @NonNull
  public final RelativeLayout profileContainer;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView text1;

  /**
   * The eight view parameters are assigned in order, so a subclass must supply them in exactly
   * this sequence.
   */
  protected OnboardingVaBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout createEditAccountContainer, RelativeLayout downloadContainer,
      RelativeLayout logoContainer, ImageView medicareLogo, RelativeLayout notNowContainer,
      RelativeLayout profileContainer, RelativeLayout root, TextView text1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createEditAccountContainer = createEditAccountContainer;
    this.downloadContainer = downloadContainer;
    this.logoContainer = logoContainer;
    this.medicareLogo = medicareLogo;
    this.notNowContainer = notNowContainer;
    this.profileContainer = profileContainer;
    this.root = root;
    this.text1 = text1;
  }

  @NonNull
  public static OnboardingVaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingVaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The shared inflate path: root and attachToRoot decide whether the result is added to the
    // given parent.
    return ViewDataBinding.<OnboardingVaBinding>inflateInternal(inflater, R.layout.onboarding_va, root, attachToRoot, component);
  }

  @NonNull
  public static OnboardingVaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingVaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller places the returned root view.
    return ViewDataBinding.<OnboardingVaBinding>inflateInternal(inflater, R.layout.onboarding_va, null, false, component);
  }

  public static OnboardingVaBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OnboardingVaBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from onboarding_va, since the layout id is what
    // selects the binding.
    return (OnboardingVaBinding)bind(component, view, R.layout.onboarding_va);
  }
}
