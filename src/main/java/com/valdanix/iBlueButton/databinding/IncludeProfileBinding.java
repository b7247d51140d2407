/*
 * Declares the typed handle for the include_profile layout. It holds final references to six of
 * the layout's views and five bindable variables whose setters are left abstract. Static factories
 * either inflate the layout or attach to an already inflated view. Callers obtain an instance from
 * inflate or bind and set variables through the setters; a subclass then pushes those values into
 * the views, while the getters here only return the last stored value.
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

public abstract class IncludeProfileBinding extends ViewDataBinding {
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

  @NonNull
  public final RelativeLayout profileContainer;

  /**
   * The bindable fields are protected so the subclass setters can store into them. They hold Java
   * defaults (0, 0f, null, false) until a setter runs.
   */
  @Bindable
  protected int mMyTextColor;

  @Bindable
  protected float mMyTextSize;

  @Bindable
  protected Drawable mActionIconDrawable;

  @Bindable
  protected Drawable mImageOuterCircleDrawable;

  @Bindable
  protected boolean mProfileNameVisibility;

  /**
   * _localFieldCount goes straight to the base class, and each view argument is stored unchanged,
   * so the caller decides which view each field points to.
   */
  protected IncludeProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout imageContainer, TextView nameTv, ImageView outerProfileCircle,
      ImageView pencilIv, ImageView pictureIv, RelativeLayout profileContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageContainer = imageContainer;
    this.nameTv = nameTv;
    this.outerProfileCircle = outerProfileCircle;
    this.pencilIv = pencilIv;
    this.pictureIv = pictureIv;
    this.profileContainer = profileContainer;
  }

  /**
   * Each abstract setter is paired with a concrete getter that reads the protected field, so a
   * setter that does not write its field leaves the getter returning the old value.
   */
  public abstract void setMyTextColor(int myTextColor);

  public int getMyTextColor() {
    return mMyTextColor;
  }

  public abstract void setMyTextSize(float myTextSize);

  public float getMyTextSize() {
    return mMyTextSize;
  }

  public abstract void setActionIconDrawable(Drawable actionIconDrawable);

  public Drawable getActionIconDrawable() {
    return mActionIconDrawable;
  }

  public abstract void setImageOuterCircleDrawable(Drawable imageOuterCircleDrawable);

  public Drawable getImageOuterCircleDrawable() {
    return mImageOuterCircleDrawable;
  }

  public abstract void setProfileNameVisibility(boolean profileNameVisibility);

  public boolean getProfileNameVisibility() {
    return mProfileNameVisibility;
  }

  /**
   * root is the parent ViewGroup, not a view of this layout; with attachToRoot false it only
   * supplies layout parameters, and with true the inflated views are added to it.
   */
  @NonNull
  public static IncludeProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static IncludeProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<IncludeProfileBinding>inflateInternal(inflater, R.layout.include_profile, root, attachToRoot, component);
  }

  @NonNull
  public static IncludeProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static IncludeProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<IncludeProfileBinding>inflateInternal(inflater, R.layout.include_profile, null, false, component);
  }

  /**
   * view is expected to be the top view of an inflated include_profile layout; the result of the
   * base bind is cast to this type.
   */
  public static IncludeProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static IncludeProfileBinding bind(@NonNull View view, @Nullable Object component) {
    return (IncludeProfileBinding)bind(component, view, R.layout.include_profile);
  }
}
