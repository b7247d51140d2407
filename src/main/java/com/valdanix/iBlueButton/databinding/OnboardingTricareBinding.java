/*
 * Holds non-null, typed references to the views of the onboarding_tricare layout, including the
 * logo, the instructions text and the download, account and not-now containers. It also offers
 * static factories that inflate the layout or wrap a view that was already inflated. The
 * non-deprecated inflate and bind methods add the default component from DataBindingUtil and
 * forward to the deprecated overloads. Those overloads pass R.layout.onboarding_tricare to
 * ViewDataBinding. View objects reach the fields only through the protected constructor.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public abstract class OnboardingTricareBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout createEditAccountContainer;

  @NonNull
  public final RelativeLayout downloadContainer;

  @NonNull
  public final TextView instructionsTv;

  @NonNull
  public final RelativeLayout notNowContainer;

  @NonNull
  public final TextView notNowContainerTv;

  @NonNull
  public final RelativeLayout profileContainer;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView text1;

  @NonNull
  public final LinearLayout text1Container;

  @NonNull
  public final RelativeLayout tricareContainer;

  @NonNull
  public final ImageView tricareLogo;

  /**
   * The eleven view parameters are assigned in order, so a subclass must pass them in exactly this
   * sequence or views land in the wrong fields.
   */
  protected OnboardingTricareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout createEditAccountContainer, RelativeLayout downloadContainer,
      TextView instructionsTv, RelativeLayout notNowContainer, TextView notNowContainerTv,
      RelativeLayout profileContainer, RelativeLayout root, TextView text1,
      LinearLayout text1Container, RelativeLayout tricareContainer, ImageView tricareLogo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createEditAccountContainer = createEditAccountContainer;
    this.downloadContainer = downloadContainer;
    this.instructionsTv = instructionsTv;
    this.notNowContainer = notNowContainer;
    this.notNowContainerTv = notNowContainerTv;
    this.profileContainer = profileContainer;
    this.root = root;
    this.text1 = text1;
    this.text1Container = text1Container;
    this.tricareContainer = tricareContainer;
    this.tricareLogo = tricareLogo;
  }

  @NonNull
  public static OnboardingTricareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingTricareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The shared inflate path, where root and attachToRoot decide whether the inflated layout is
    // added to the given parent.
    return ViewDataBinding.<OnboardingTricareBinding>inflateInternal(inflater, R.layout.onboarding_tricare, root, attachToRoot, component);
  }

  @NonNull
  public static OnboardingTricareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OnboardingTricareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, and leaves it to the caller to place the returned
    // root view.
    return ViewDataBinding.<OnboardingTricareBinding>inflateInternal(inflater, R.layout.onboarding_tricare, null, false, component);
  }

  public static OnboardingTricareBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OnboardingTricareBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from onboarding_tricare, because the layout
    // id is what selects the binding type.
    return (OnboardingTricareBinding)bind(component, view, R.layout.onboarding_tricare);
  }
}
