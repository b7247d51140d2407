/*
 * Abstract binding for the add_profile layout. It holds final references to six views and five
 * bindable values that style the profile name, the action icon and the outer circle. Static
 * inflate overloads build the layout through ViewDataBinding.inflateInternal with
 * R.layout.add_profile, and bind overloads wrap a view that is already inflated. Getters read the
 * protected fields, while every setter is abstract, so a subclass decides how a change reaches the
 * views.
 */
package com.valdanix.iBlueButton.databinding;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public abstract class AddProfileBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout addProfileContainer;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final ImageView outerProfileCircle;

  @NonNull
  public final ImageView pencilIv;

  @NonNull
  public final ImageView pictureIv;

  /**
   * The bindable values hold Java defaults (null, 0, 0f, false) until a setter runs; the setters
   * in AddProfileBindingImpl assign these fields directly.
   */
  @Bindable
  protected Drawable mActionIconDrawable;

  @Bindable
  protected Drawable mImageOuterCircleDrawable;

  @Bindable
  protected int mProfileNameTextColor;

  @Bindable
  protected float mProfileNameTextSize;

  @Bindable
  protected boolean mProfileNameVisibility;

  /**
   * Only subclasses call this. The views arrive already located, and _localFieldCount passes
   * straight through to ViewDataBinding.
   */
  protected AddProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout addProfileContainer, RelativeLayout imageContainer, TextView nameTv,
      ImageView outerProfileCircle, ImageView pencilIv, ImageView pictureIv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addProfileContainer = addProfileContainer;
    this.imageContainer = imageContainer;
    this.nameTv = nameTv;
    this.outerProfileCircle = outerProfileCircle;
    this.pencilIv = pencilIv;
    this.pictureIv = pictureIv;
  }

  /**
   * Uses the default component; root and attachToRoot are passed on together with
   * R.layout.add_profile.
   */
  @NonNull
  public static AddProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AddProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AddProfileBinding>inflateInternal(inflater, R.layout.add_profile, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place the returned root view
   * itself.
   */
  @NonNull
  public static AddProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AddProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AddProfileBinding>inflateInternal(inflater, R.layout.add_profile, null, false, component);
  }

  /**
   * Wraps a view already inflated from add_profile. The two-argument form casts the result of
   * ViewDataBinding.bind, which DataBinderMapperImpl produces only for the tag
   * "layout/add_profile_0".
   */
  public static AddProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AddProfileBinding bind(@NonNull View view, @Nullable Object component) {
    return (AddProfileBinding)bind(component, view, R.layout.add_profile);
  }

  @Nullable
  public Drawable getActionIconDrawable() {
    return mActionIconDrawable;
  }

  public abstract void setActionIconDrawable(@Nullable Drawable actionIconDrawable);

  @Nullable
  public Drawable getImageOuterCircleDrawable() {
    return mImageOuterCircleDrawable;
  }

  public abstract void setImageOuterCircleDrawable(@Nullable Drawable imageOuterCircleDrawable);

  public int getProfileNameTextColor() {
    return mProfileNameTextColor;
  }

  public abstract void setProfileNameTextColor(int profileNameTextColor);

  public float getProfileNameTextSize() {
    return mProfileNameTextSize;
  }

  public abstract void setProfileNameTextSize(float profileNameTextSize);

  /**
   * Returns the stored flag, not the view's current visibility.
   */
  public boolean getProfileNameVisibility() {
    return mProfileNameVisibility;
  }

  public abstract void setProfileNameVisibility(boolean profileNameVisibility);
}
