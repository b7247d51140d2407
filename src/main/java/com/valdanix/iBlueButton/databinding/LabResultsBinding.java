/*
 * Declares the typed handle for the lab_results layout, holding no bindable variables and only
 * final references to the layout's views. Static factories either inflate the layout or attach to
 * a view already inflated from it. The fields name a ScrollView and its container, a header, two
 * button containers, a no-data container and a root layout. They also name, for each result
 * category, a TextView button, a RelativeLayout container and an ImageView icon. Callers reach the
 * views through these public fields after inflate or bind.
 */
package com.valdanix.iBlueButton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.R;

/**
 * With no setters or dirty tracking there is nothing to set before the views are usable; each
 * field is assigned exactly once, in the constructor.
 */
public abstract class LabResultsBinding extends ViewDataBinding {
  /**
   * The *Button fields are typed as TextView, so only TextView and View methods are available on
   * them without a cast.
   */
  @NonNull
  public final TextView biomarkersButton;

  @NonNull
  public final RelativeLayout biomarkersContainer;

  @NonNull
  public final LinearLayout buttonBackgroundColorContainer;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final RelativeLayout cardiologyContainer;

  /**
   * This category is spelled differently in cardiolotyButton, cardiologyContainer and
   * newIconCardiology, so a search on one spelling misses the others.
   */
  @NonNull
  public final TextView cardiolotyButton;

  @NonNull
  public final TextView coagulationButton;

  @NonNull
  public final RelativeLayout coagulationContainer;

  /**
   * connectiveTissueButton and connectiveTissueContainer match, but the icon is newIconConnective;
   * infectiousDisease and otherCardiologyTest likewise use shorter names on their icons.
   */
  @NonNull
  public final TextView connectiveTissueButton;

  @NonNull
  public final RelativeLayout connectiveTissueContainer;

  @NonNull
  public final TextView endocrineButton;

  @NonNull
  public final RelativeLayout endocrineContainer;

  @NonNull
  public final TextView geneticsButton;

  @NonNull
  public final RelativeLayout geneticsContainer;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView hematologyButton;

  @NonNull
  public final RelativeLayout hematologyContainer;

  @NonNull
  public final TextView infectiousDiseaseButton;

  @NonNull
  public final RelativeLayout infectiousDiseaseContainer;

  @NonNull
  public final TextView ironButton;

  @NonNull
  public final RelativeLayout ironContainer;

  @NonNull
  public final TextView lipidButton;

  @NonNull
  public final RelativeLayout lipidContainer;

  @NonNull
  public final TextView metabolicButton;

  @NonNull
  public final RelativeLayout metabolicContainer;

  @NonNull
  public final RelativeLayout microbiologyContainer;

  /**
   * microbiolotyButton differs in spelling from microbiologyContainer and newIconMicrobiology, so
   * rename or search each name as written.
   */
  @NonNull
  public final TextView microbiolotyButton;

  /**
   * n303610 and n32557 each appear on a button, a container and an icon, like the named
   * categories.
   */
  @NonNull
  public final TextView n303610Button;

  @NonNull
  public final RelativeLayout n303610Container;

  @NonNull
  public final TextView n32557Button;

  @NonNull
  public final RelativeLayout n32557Container;

  /**
   * The newIcon* ImageViews are separate from the buttons and containers; nothing here sets their
   * images or visibility.
   */
  @NonNull
  public final ImageView newIconBiomarkers;

  @NonNull
  public final ImageView newIconCardiology;

  @NonNull
  public final ImageView newIconCoagulation;

  @NonNull
  public final ImageView newIconConnective;

  @NonNull
  public final ImageView newIconEndocrine;

  @NonNull
  public final ImageView newIconGenetics;

  @NonNull
  public final ImageView newIconHematology;

  @NonNull
  public final ImageView newIconInfectious;

  @NonNull
  public final ImageView newIconIron;

  @NonNull
  public final ImageView newIconLipid;

  @NonNull
  public final ImageView newIconMetabolic;

  @NonNull
  public final ImageView newIconMicrobiology;

  @NonNull
  public final ImageView newIconN303610;

  @NonNull
  public final ImageView newIconN32557;

  @NonNull
  public final ImageView newIconNutrition;

  @NonNull
  public final ImageView newIconOther;

  @NonNull
  public final ImageView newIconOtherCardiology;

  @NonNull
  public final ImageView newIconOtherResults;

  @NonNull
  public final ImageView newIconPathology;

  @NonNull
  public final ImageView newIconThyroid;

  @NonNull
  public final ImageView newIconUrinalysis;

  /**
   * noDataContainer has no matching button or icon field, unlike the category containers.
   */
  @NonNull
  public final RelativeLayout noDataContainer;

  @NonNull
  public final TextView nutritionButton;

  @NonNull
  public final RelativeLayout nutritionContainer;

  @NonNull
  public final TextView otherButton;

  @NonNull
  public final TextView otherCardiologyTestButton;

  @NonNull
  public final RelativeLayout otherCardiologyTestContainer;

  @NonNull
  public final RelativeLayout otherContainer;

  @NonNull
  public final TextView otherResultsButton;

  @NonNull
  public final RelativeLayout otherResultsContainer;

  @NonNull
  public final TextView pathologyButton;

  @NonNull
  public final RelativeLayout pathologyContainer;

  /**
   * This field is a view taken from the layout. It is a separate variable from the ViewGroup
   * parameter named root in inflate and from the _root argument the constructor passes to the base
   * class.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final RelativeLayout scrollviewContainer;

  @NonNull
  public final TextView thyroidButton;

  @NonNull
  public final RelativeLayout thyroidContainer;

  @NonNull
  public final TextView urinalysisButton;

  @NonNull
  public final RelativeLayout urinalysisContainer;

  /**
   * The parameters are in alphabetical order of field name, and subclasses must pass views in that
   * same order. Swapping two arguments of the same type still compiles but points fields at the
   * wrong views.
   */
  protected LabResultsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView biomarkersButton, RelativeLayout biomarkersContainer,
      LinearLayout buttonBackgroundColorContainer, LinearLayout buttonContainer,
      RelativeLayout cardiologyContainer, TextView cardiolotyButton, TextView coagulationButton,
      RelativeLayout coagulationContainer, TextView connectiveTissueButton,
      RelativeLayout connectiveTissueContainer, TextView endocrineButton,
      RelativeLayout endocrineContainer, TextView geneticsButton, RelativeLayout geneticsContainer,
      LinearLayout header, TextView hematologyButton, RelativeLayout hematologyContainer,
      TextView infectiousDiseaseButton, RelativeLayout infectiousDiseaseContainer, TextView ironButton,
      RelativeLayout ironContainer, TextView lipidButton, RelativeLayout lipidContainer,
      TextView metabolicButton, RelativeLayout metabolicContainer,
      RelativeLayout microbiologyContainer, TextView microbiolotyButton, TextView n303610Button,
      RelativeLayout n303610Container, TextView n32557Button, RelativeLayout n32557Container,
      ImageView newIconBiomarkers, ImageView newIconCardiology, ImageView newIconCoagulation,
      ImageView newIconConnective, ImageView newIconEndocrine, ImageView newIconGenetics,
      ImageView newIconHematology, ImageView newIconInfectious, ImageView newIconIron,
      ImageView newIconLipid, ImageView newIconMetabolic, ImageView newIconMicrobiology,
      ImageView newIconN303610, ImageView newIconN32557, ImageView newIconNutrition,
      ImageView newIconOther, ImageView newIconOtherCardiology, ImageView newIconOtherResults,
      ImageView newIconPathology, ImageView newIconThyroid, ImageView newIconUrinalysis,
      RelativeLayout noDataContainer, TextView nutritionButton, RelativeLayout nutritionContainer,
      TextView otherButton, TextView otherCardiologyTestButton,
      RelativeLayout otherCardiologyTestContainer, RelativeLayout otherContainer,
      TextView otherResultsButton, RelativeLayout otherResultsContainer, TextView pathologyButton,
      RelativeLayout pathologyContainer, RelativeLayout root, ScrollView scrollview,
      RelativeLayout scrollviewContainer, TextView thyroidButton, RelativeLayout thyroidContainer,
      TextView urinalysisButton, RelativeLayout urinalysisContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.biomarkersButton = biomarkersButton;
    this.biomarkersContainer = biomarkersContainer;
    this.buttonBackgroundColorContainer = buttonBackgroundColorContainer;
    this.buttonContainer = buttonContainer;
    this.cardiologyContainer = cardiologyContainer;
    this.cardiolotyButton = cardiolotyButton;
    this.coagulationButton = coagulationButton;
    this.coagulationContainer = coagulationContainer;
    this.connectiveTissueButton = connectiveTissueButton;
    this.connectiveTissueContainer = connectiveTissueContainer;
    this.endocrineButton = endocrineButton;
    this.endocrineContainer = endocrineContainer;
    this.geneticsButton = geneticsButton;
    this.geneticsContainer = geneticsContainer;
    this.header = header;
    this.hematologyButton = hematologyButton;
    this.hematologyContainer = hematologyContainer;
    this.infectiousDiseaseButton = infectiousDiseaseButton;
    this.infectiousDiseaseContainer = infectiousDiseaseContainer;
    this.ironButton = ironButton;
    this.ironContainer = ironContainer;
    this.lipidButton = lipidButton;
    this.lipidContainer = lipidContainer;
    this.metabolicButton = metabolicButton;
    this.metabolicContainer = metabolicContainer;
    this.microbiologyContainer = microbiologyContainer;
    this.microbiolotyButton = microbiolotyButton;
    this.n303610Button = n303610Button;
    this.n303610Container = n303610Container;
    this.n32557Button = n32557Button;
    this.n32557Container = n32557Container;
    this.newIconBiomarkers = newIconBiomarkers;
    this.newIconCardiology = newIconCardiology;
    this.newIconCoagulation = newIconCoagulation;
    this.newIconConnective = newIconConnective;
    this.newIconEndocrine = newIconEndocrine;
    this.newIconGenetics = newIconGenetics;
    this.newIconHematology = newIconHematology;
    this.newIconInfectious = newIconInfectious;
    this.newIconIron = newIconIron;
    this.newIconLipid = newIconLipid;
    this.newIconMetabolic = newIconMetabolic;
    this.newIconMicrobiology = newIconMicrobiology;
    this.newIconN303610 = newIconN303610;
    this.newIconN32557 = newIconN32557;
    this.newIconNutrition = newIconNutrition;
    this.newIconOther = newIconOther;
    this.newIconOtherCardiology = newIconOtherCardiology;
    this.newIconOtherResults = newIconOtherResults;
    this.newIconPathology = newIconPathology;
    this.newIconThyroid = newIconThyroid;
    this.newIconUrinalysis = newIconUrinalysis;
    this.noDataContainer = noDataContainer;
    this.nutritionButton = nutritionButton;
    this.nutritionContainer = nutritionContainer;
    this.otherButton = otherButton;
    this.otherCardiologyTestButton = otherCardiologyTestButton;
    this.otherCardiologyTestContainer = otherCardiologyTestContainer;
    this.otherContainer = otherContainer;
    this.otherResultsButton = otherResultsButton;
    this.otherResultsContainer = otherResultsContainer;
    this.pathologyButton = pathologyButton;
    this.pathologyContainer = pathologyContainer;
    this.root = root;
    this.scrollview = scrollview;
    this.scrollviewContainer = scrollviewContainer;
    this.thyroidButton = thyroidButton;
    this.thyroidContainer = thyroidContainer;
    this.urinalysisButton = urinalysisButton;
    this.urinalysisContainer = urinalysisContainer;
  }

  /**
   * root here is the parent ViewGroup used for layout parameters, not the root field; with
   * attachToRoot true the inflated views are added to it.
   */
  @NonNull
  public static LabResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LabResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate overload ends in inflateInternal with R.layout.lab_results, so this binding
    // type is tied to that one layout.
    return ViewDataBinding.<LabResultsBinding>inflateInternal(inflater, R.layout.lab_results, root, attachToRoot, component);
  }

  @NonNull
  public static LabResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LabResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<LabResultsBinding>inflateInternal(inflater, R.layout.lab_results, null, false, component);
  }

  /**
   * view should be the top view of an inflated lab_results layout; the result is cast to this
   * type.
   */
  public static LabResultsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LabResultsBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind takes component first and view second, the reverse of this method's parameter
    // order.
    return (LabResultsBinding)bind(component, view, R.layout.lab_results);
  }
}
