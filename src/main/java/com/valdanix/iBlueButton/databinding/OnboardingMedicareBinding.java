/*
 * Holds typed references to the eleven id'd views of the onboarding_medicare layout: containers,
 * two text views and an image. Callers obtain an instance through the inflate or bind factories,
 * which pass R.layout.onboarding_medicare to ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind. The factories that take no component use
 * DataBindingUtil.getDefaultComponent(). The concrete subclass locates each view and hands it to
 * the protected constructor, which stores it once in a final field.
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

/**
 * Instances come only from a subclass that locates these views; callers hold this abstract type.
 */
public abstract class OnboardingMedicareBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout createEditAccountContainer;

  @NonNull
  public final RelativeLayout downloadContainer;

  @NonNull
  public final RelativeLayout importantContainer;

  @NonNull
  public final TextView importantTv;

  @NonNull
  public final RelativeLayout logoContainer;

  @NonNull
  public final ImageView medicareLogo;

  @NonNull
  public final RelativeLayout notNowContainer;

  @NonNull
  public final RelativeLayout profileContainer;

  /**
   * The subclass fills this from the view with id root, which is not the top view of the inflated
   * tree.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView text1;

  @NonNull
  public final RelativeLayout text1Container;

  /**
   * Eleven views come in positionally, so this parameter order has to match what the subclass
   * passes from its slots.
   */
  protected OnboardingMedicareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout createEditAccountContainer, RelativeLayout downloadContainer,
      RelativeLayout importantContainer, TextView importantTv, RelativeLayout logoContainer,
      ImageView medicareLogo, RelativeLayout notNowContainer, RelativeLayout profileContainer,
      RelativeLayout root, TextView text1, RelativeLayout text1Container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createEditAccountContainer = createEditAccountContainer;
    this.downloadContainer = downloadContainer;
    this.importantContainer = importantContainer;
    this.importantTv = importantTv;
    this.logoContainer = logoContainer;
    this.medicareLogo = medicareLogo;
    this.notNowContainer = notNowContainer;
    this.profileContainer = profileContainer;
    this.root = root;
    this.text1 = text1;
    this.text1Container = text1Container;
  }

  @NonNull
  public static OnboardingMedicareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static OnboardingMedicareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component before the overload that takes an explicit component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingMedicareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the inflated views to root; false uses root only for layout
    // parameters.
    return ViewDataBinding.<OnboardingMedicareBinding>inflateInternal(inflater, R.layout.onboarding_medicare, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static OnboardingMedicareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false yield a detached tree.
    return ViewDataBinding.<OnboardingMedicareBinding>inflateInternal(inflater, R.layout.onboarding_medicare, null, false, component);
  }

  public static OnboardingMedicareBinding bind(@NonNull View view) {
    // Binds an existing view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OnboardingMedicareBinding bind(@NonNull View view, @Nullable Object component) {
    // Valid only for a view inflated from onboarding_medicare; the layout id lets the base class
    // choose the matching binding.
    return (OnboardingMedicareBinding)bind(component, view, R.layout.onboarding_medicare);
  }
}
