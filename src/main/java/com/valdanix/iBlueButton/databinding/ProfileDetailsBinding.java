/*
 * Base class for the profile_details binding. It holds ten view references that a subclass
 * constructor passes in, and it offers static inflate and bind entry points. The non-deprecated
 * inflate overloads and bind(view) only add DataBindingUtil's default component. They then
 * delegate to their deprecated counterparts, which call ViewDataBinding's inflateInternal or bind
 * with R.layout.profile_details.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

/**
 * View references for profile_details. The constructor fills each field once, so they
 * never change afterwards.
 */
public abstract class ProfileDetailsBinding extends ViewDataBinding {
  /**
   * Filled from slot 11 of the implementation's mapping, which is the view with id
   * continue_container.
   */
  @NonNull
  public final RelativeLayout continueContainer;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final TextView headerTv;

  @NonNull
  public final RelativeLayout pictureContainer;

  @NonNull
  public final RelativeLayout profileContainer;

  @NonNull
  public final TextView profileError1Tv;

  @NonNull
  public final TextView profileErrorTv;

  @NonNull
  public final EditText profileEt;

  /**
   * This is the view with id root inside the layout, not the outer view that getRoot returns.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView text1;

  /**
   * Subclasses pass views by position in this order. Swapping two of the same type, such as
   * headerTv and text1, still compiles but binds the wrong view.
   */
  protected ProfileDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout continueContainer, RelativeLayout headerContainer,
      TextView headerTv, RelativeLayout pictureContainer, RelativeLayout profileContainer,
      TextView profileError1Tv, TextView profileErrorTv, EditText profileEt, RelativeLayout root,
      TextView text1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.continueContainer = continueContainer;
    this.headerContainer = headerContainer;
    this.headerTv = headerTv;
    this.pictureContainer = pictureContainer;
    this.profileContainer = profileContainer;
    this.profileError1Tv = profileError1Tv;
    this.profileErrorTv = profileErrorTv;
    this.profileEt = profileEt;
    this.root = root;
    this.text1 = text1;
  }

  @NonNull
  public static ProfileDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProfileDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates profile_details and returns its binding. The cast depends on that layout
    // having a binding.
    return ViewDataBinding.<ProfileDetailsBinding>inflateInternal(inflater, R.layout.profile_details, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the result is not attached anywhere.
   */
  @NonNull
  public static ProfileDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProfileDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, the layout's top view gets no parent-generated layout parameters and is
    // not attached.
    return ViewDataBinding.<ProfileDetailsBinding>inflateInternal(inflater, R.layout.profile_details, null, false, component);
  }

  /**
   * Binds a view that is already inflated, and it must come from profile_details.
   */
  public static ProfileDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProfileDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ProfileDetailsBinding)bind(component, view, R.layout.profile_details);
  }
}
