/*
 * Gives typed access to the views of the my_hospitals_list layout, either by inflating that layout
 * or by attaching to a view that is already inflated. Every factory method ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.my_hospitals_list. The
 * overloads without a component argument fill it in with DataBindingUtil.getDefaultComponent().
 * The view fields are final and are set once, by the protected constructor, which a concrete
 * subclass calls after it has located each view.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;

/**
 * Abstract, so an instance can only come from a concrete subclass that knows where each view sits
 * in the inflated tree; callers still receive this type.
 */
public abstract class MyHospitalsListBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout emptyContainer;

  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final RelativeLayout recordsContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout root;

  /**
   * _localFieldCount tells the base class how many observable fields to watch; the concrete
   * subclass passes 0.
   */
  protected MyHospitalsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout emptyContainer, LinearLayout headerContainer,
      RelativeLayout recordsContainer, RecyclerView recyclerView, RelativeLayout root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyContainer = emptyContainer;
    this.headerContainer = headerContainer;
    this.recordsContainer = recordsContainer;
    this.recyclerView = recyclerView;
    this.root = root;
  }

  @NonNull
  public static MyHospitalsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static MyHospitalsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MyHospitalsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters for the new view; when it
    // is true, the inflated views are also added to it.
    return ViewDataBinding.<MyHospitalsListBinding>inflateInternal(inflater, R.layout.my_hospitals_list, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static MyHospitalsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached tree that has no parent layout
    // parameters.
    return ViewDataBinding.<MyHospitalsListBinding>inflateInternal(inflater, R.layout.my_hospitals_list, null, false, component);
  }

  public static MyHospitalsListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MyHospitalsListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast only holds for a view inflated from my_hospitals_list; the layout id is passed so
    // the base class can pick the binding that matches it.
    return (MyHospitalsListBinding)bind(component, view, R.layout.my_hospitals_list);
  }
}
