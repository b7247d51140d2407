/*
 * Exposes the views of the update_records layout that carry ids as public final fields, each
 * handed in once by a concrete subclass through the constructor. The static inflate overloads
 * inflate R.layout.update_records and return its binding, and the bind overloads attach to a view
 * that was already inflated from that layout. The overloads without a component argument fill in
 * DataBindingUtil's default component and delegate to the deprecated overloads that take one.
 * Nothing here sets values on the views; that work belongs to the subclass's executeBindings.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

public abstract class UpdateRecordsBinding extends ViewDataBinding {
  /**
   * Each field is assigned once in the constructor and never reassigned, and its name follows the
   * view's id in the layout.
   */
  @NonNull
  public final TextView actionButtonTv;

  /**
   * The date views come in label/value pairs, a ...LblTv label and a ...Tv value, for each of
   * epic, medicare, tricare, va and va lighthouse; for example, dateEpicLblTv pairs with
   * dateEpicTv.
   */
  @NonNull
  public final TextView dateEpicLblTv;

  @NonNull
  public final TextView dateEpicTv;

  @NonNull
  public final TextView dateMedicareLblTv;

  @NonNull
  public final TextView dateMedicareTv;

  @NonNull
  public final TextView dateTricareLblTv;

  @NonNull
  public final TextView dateTricareTv;

  @NonNull
  public final TextView dateVaLblTv;

  @NonNull
  public final TextView dateVaLighthouseLblTv;

  @NonNull
  public final TextView dateVaLighthouseTv;

  @NonNull
  public final TextView dateVaTv;

  /**
   * Only the epic and va lighthouse rows have their own image and last-updated containers; the
   * medicare, tricare and va rows expose just a container and a logo.
   */
  @NonNull
  public final RelativeLayout epicContainer;

  @NonNull
  public final RelativeLayout epicImageContainer;

  @NonNull
  public final LinearLayout epicLastUpdatedContainer;

  @NonNull
  public final ImageView epicLogo;

  @NonNull
  public final RelativeLayout medicareContainer;

  @NonNull
  public final ImageView medicareLogo;

  @NonNull
  public final TextView myHealtheVetLink;

  @NonNull
  public final LinearLayout portalsContainer;

  /**
   * There are five radio buttons, one for each container row, and nothing in this class links them
   * to one another.
   */
  @NonNull
  public final RadioButton radioButtonEpic;

  @NonNull
  public final RadioButton radioButtonMedicare;

  @NonNull
  public final RadioButton radioButtonTricare;

  @NonNull
  public final RadioButton radioButtonVa;

  @NonNull
  public final RadioButton radioButtonVaLighthouse;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final RelativeLayout tricareContainer;

  @NonNull
  public final ImageView tricareLogo;

  /**
   * update, updateBypassPayment and updateBypassPaymentEmailJson are three separate
   * RelativeLayouts, so each can carry its own listener.
   */
  @NonNull
  public final RelativeLayout update;

  @NonNull
  public final RelativeLayout updateBypassPayment;

  @NonNull
  public final RelativeLayout updateBypassPaymentEmailJson;

  @NonNull
  public final RelativeLayout vaContainer;

  @NonNull
  public final RelativeLayout vaLighthouseContainer;

  @NonNull
  public final RelativeLayout vaLighthouseImageContainer;

  @NonNull
  public final LinearLayout vaLighthouseLastUpdatedContainer;

  @NonNull
  public final ImageView vaLighthouseLogo;

  /**
   * vaLogo2 keeps the name of the layout id va_logo2 and is the logo inside vaContainer's row.
   */
  @NonNull
  public final ImageView vaLogo2;

  /**
   * _localFieldCount is the number of observable fields ViewDataBinding tracks for change
   * listeners. Many neighbouring parameters share a type, so passing views in the wrong order
   * still compiles but binds the wrong field.
   */
  protected UpdateRecordsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView actionButtonTv, TextView dateEpicLblTv, TextView dateEpicTv,
      TextView dateMedicareLblTv, TextView dateMedicareTv, TextView dateTricareLblTv,
      TextView dateTricareTv, TextView dateVaLblTv, TextView dateVaLighthouseLblTv,
      TextView dateVaLighthouseTv, TextView dateVaTv, RelativeLayout epicContainer,
      RelativeLayout epicImageContainer, LinearLayout epicLastUpdatedContainer,
      ImageView epicLogo, RelativeLayout medicareContainer, ImageView medicareLogo,
      TextView myHealtheVetLink, LinearLayout portalsContainer, RadioButton radioButtonEpic,
      RadioButton radioButtonMedicare, RadioButton radioButtonTricare, RadioButton radioButtonVa,
      RadioButton radioButtonVaLighthouse, ScrollView scrollview,
      RelativeLayout tricareContainer, ImageView tricareLogo, RelativeLayout update,
      RelativeLayout updateBypassPayment, RelativeLayout updateBypassPaymentEmailJson,
      RelativeLayout vaContainer, RelativeLayout vaLighthouseContainer,
      RelativeLayout vaLighthouseImageContainer, LinearLayout vaLighthouseLastUpdatedContainer,
      ImageView vaLighthouseLogo, ImageView vaLogo2) {
    // Must run first; the base class records the root view and the component before any field is
    // set.
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButtonTv = actionButtonTv;
    this.dateEpicLblTv = dateEpicLblTv;
    this.dateEpicTv = dateEpicTv;
    this.dateMedicareLblTv = dateMedicareLblTv;
    this.dateMedicareTv = dateMedicareTv;
    this.dateTricareLblTv = dateTricareLblTv;
    this.dateTricareTv = dateTricareTv;
    this.dateVaLblTv = dateVaLblTv;
    this.dateVaLighthouseLblTv = dateVaLighthouseLblTv;
    this.dateVaLighthouseTv = dateVaLighthouseTv;
    this.dateVaTv = dateVaTv;
    this.epicContainer = epicContainer;
    this.epicImageContainer = epicImageContainer;
    this.epicLastUpdatedContainer = epicLastUpdatedContainer;
    this.epicLogo = epicLogo;
    this.medicareContainer = medicareContainer;
    this.medicareLogo = medicareLogo;
    this.myHealtheVetLink = myHealtheVetLink;
    this.portalsContainer = portalsContainer;
    this.radioButtonEpic = radioButtonEpic;
    this.radioButtonMedicare = radioButtonMedicare;
    this.radioButtonTricare = radioButtonTricare;
    this.radioButtonVa = radioButtonVa;
    this.radioButtonVaLighthouse = radioButtonVaLighthouse;
    this.scrollview = scrollview;
    this.tricareContainer = tricareContainer;
    this.tricareLogo = tricareLogo;
    this.update = update;
    this.updateBypassPayment = updateBypassPayment;
    this.updateBypassPaymentEmailJson = updateBypassPaymentEmailJson;
    this.vaContainer = vaContainer;
    this.vaLighthouseContainer = vaLighthouseContainer;
    this.vaLighthouseImageContainer = vaLighthouseImageContainer;
    this.vaLighthouseLastUpdatedContainer = vaLighthouseLastUpdatedContainer;
    this.vaLighthouseLogo = vaLighthouseLogo;
    this.vaLogo2 = vaLogo2;
  }

  /**
   * When attachToRoot is true, the inflated tree is added to root; when it is false, root only
   * supplies the layout parameters.
   */
  @NonNull
  public static UpdateRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UpdateRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding created for it, typed by the
    // generic argument.
    return ViewDataBinding.<UpdateRecordsBinding>inflateInternal(inflater, R.layout.update_records, root, attachToRoot, component);
  }

  @NonNull
  public static UpdateRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the tree is inflated detached and must be added to a parent by the
    // caller.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UpdateRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<UpdateRecordsBinding>inflateInternal(inflater, R.layout.update_records, null, false, component);
  }

  public static UpdateRecordsBinding bind(@NonNull View view) {
    // Uses the default component, so the binding is the same as it would be from a plain inflate.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static UpdateRecordsBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up or creates the binding for R.layout.update_records on an existing view; the cast
    // assumes the view was inflated from that layout.
    return (UpdateRecordsBinding)bind(component, view, R.layout.update_records);
  }
}
