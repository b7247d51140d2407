/*
 * Exposes the views of the my_records layout as typed final fields, and creates the binding by
 * inflating that layout or by binding a view that already exists. The two-argument and
 * three-argument inflate overloads, and the one-argument bind, add
 * DataBindingUtil.getDefaultComponent(). They then reach ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with R.layout.my_records. The protected constructor stores the views that a
 * concrete subclass has already located.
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
 * Abstract: only a subclass that maps slots of the inflated tree to these fields can create an
 * instance.
 */
public abstract class MyRecordsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final RelativeLayout instructionsTv;

  @NonNull
  public final LinearLayout recordsContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout root;

  /**
   * The view arguments must arrive in this order, since the subclass passes them positionally from
   * its slot array.
   */
  protected MyRecordsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container, RelativeLayout instructionsTv, LinearLayout recordsContainer,
      RecyclerView recyclerView, RelativeLayout root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.instructionsTv = instructionsTv;
    this.recordsContainer = recordsContainer;
    this.recyclerView = recyclerView;
    this.root = root;
  }

  @NonNull
  public static MyRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static MyRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MyRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated tree is added to root or whether root only lends
    // its layout parameters.
    return ViewDataBinding.<MyRecordsBinding>inflateInternal(inflater, R.layout.my_records, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static MyRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Returns a tree that is not attached to any parent.
    return ViewDataBinding.<MyRecordsBinding>inflateInternal(inflater, R.layout.my_records, null, false, component);
  }

  public static MyRecordsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MyRecordsBinding bind(@NonNull View view, @Nullable Object component) {
    // Succeeds only for a view inflated from my_records; any other layout makes the cast or the
    // lookup fail.
    return (MyRecordsBinding)bind(component, view, R.layout.my_records);
  }
}
