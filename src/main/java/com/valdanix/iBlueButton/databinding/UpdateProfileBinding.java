/*
 * Holds typed, non-null references to nine views of the update_profile layout, each stored once by
 * the protected constructor in its declared parameter order. Instances come only through inflate
 * and bind. The inflate overloads end in ViewDataBinding.inflateInternal with
 * R.layout.update_profile, and the bind overloads check an existing view against that layout id.
 * The forms without a component pass DataBindingUtil's default one to the deprecated forms.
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
 * View references for update_profile. The constructor fills each field once.
 */
public abstract class UpdateProfileBinding extends ViewDataBinding {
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

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final RelativeLayout saveContainer;

  /**
   * UpdateProfileBindingImpl passes the views in exactly this order.
   */
  protected UpdateProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout headerContainer, TextView headerTv, RelativeLayout pictureContainer,
      RelativeLayout profileContainer, TextView profileError1Tv, TextView profileErrorTv,
      EditText profileEt, RelativeLayout root, RelativeLayout saveContainer) {
    // ViewDataBinding is set up before any field. Five parameters are RelativeLayouts and three
    // are TextViews, so swapped arguments compile yet leave fields pointing at the wrong views.
    super(_bindingComponent, _root, _localFieldCount);
    this.headerContainer = headerContainer;
    this.headerTv = headerTv;
    this.pictureContainer = pictureContainer;
    this.profileContainer = profileContainer;
    this.profileError1Tv = profileError1Tv;
    this.profileErrorTv = profileErrorTv;
    this.profileEt = profileEt;
    this.root = root;
    this.saveContainer = saveContainer;
  }

  @NonNull
  public static UpdateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout parameters and, when attachToRoot is true, becomes the parent. This
    // form only adds the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UpdateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<UpdateProfileBinding>inflateInternal(inflater, R.layout.update_profile, root, attachToRoot, component);
  }

  @NonNull
  public static UpdateProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UpdateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, LayoutInflater drops the root's layout_ attributes. The container the view
    // is later added to decides its size.
    return ViewDataBinding.<UpdateProfileBinding>inflateInternal(inflater, R.layout.update_profile, null, false, component);
  }

  public static UpdateProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static UpdateProfileBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from update_profile, which bind checks against that
    // layout id.
    return (UpdateProfileBinding)bind(component, view, R.layout.update_profile);
  }
}
