/*
 * Maps Android layout resource IDs and view tags to the binding classes for sixteen layouts, and
 * maps numeric binding-variable IDs to their names. A static SparseIntArray turns each R.layout
 * value into a dense local code from 1 to 16. getDataBinder switches on that code, checks the root
 * view's tag against the expected "layout/<name>_0" string, and builds the matching BindingImpl.
 * getLayoutId runs the reverse path, from tag string to R.layout value, through a nested HashMap
 * that is loaded on first use, while convertBrIdToString reads a nested SparseArray of variable
 * names. collectDependencies returns one more mapper, the library's base adapters mapper.
 */
package com.valdanix.iBlueButton;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.valdanix.iBlueButton.databinding.AddProfileBindingImpl;
import com.valdanix.iBlueButton.databinding.IncludeProfileBindingImpl;
import com.valdanix.iBlueButton.databinding.LabResultsBindingImpl;
import com.valdanix.iBlueButton.databinding.MedicalHistoryBindingImpl;
import com.valdanix.iBlueButton.databinding.MyHealtheVetResetIdBindingImpl;
import com.valdanix.iBlueButton.databinding.MyHospitalsListBindingImpl;
import com.valdanix.iBlueButton.databinding.MyRecordsBindingImpl;
import com.valdanix.iBlueButton.databinding.OnboardingMedicareBindingImpl;
import com.valdanix.iBlueButton.databinding.OnboardingMyHealtheVetBindingImpl;
import com.valdanix.iBlueButton.databinding.OnboardingProfileDetailsBindingImpl;
import com.valdanix.iBlueButton.databinding.OnboardingTricareBindingImpl;
import com.valdanix.iBlueButton.databinding.OnboardingVaBindingImpl;
import com.valdanix.iBlueButton.databinding.ProfileDetailsBindingImpl;
import com.valdanix.iBlueButton.databinding.SummaryBindingImpl;
import com.valdanix.iBlueButton.databinding.UpdateProfileBindingImpl;
import com.valdanix.iBlueButton.databinding.UpdateRecordsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout codes run from 1 to 16 with no gaps; getDataBinder treats any code above zero as
   * a known layout, so 0 must stay unused.
   */
  private static final int LAYOUT_ADDPROFILE = 1;

  private static final int LAYOUT_INCLUDEPROFILE = 2;

  private static final int LAYOUT_LABRESULTS = 3;

  private static final int LAYOUT_MEDICALHISTORY = 4;

  private static final int LAYOUT_MYHEALTHEVETRESETID = 5;

  private static final int LAYOUT_MYHOSPITALSLIST = 6;

  private static final int LAYOUT_MYRECORDS = 7;

  private static final int LAYOUT_ONBOARDINGMEDICARE = 8;

  private static final int LAYOUT_ONBOARDINGMYHEALTHEVET = 9;

  private static final int LAYOUT_ONBOARDINGPROFILEDETAILS = 10;

  private static final int LAYOUT_ONBOARDINGTRICARE = 11;

  private static final int LAYOUT_ONBOARDINGVA = 12;

  private static final int LAYOUT_PROFILEDETAILS = 13;

  private static final int LAYOUT_SUMMARY = 14;

  private static final int LAYOUT_UPDATEPROFILE = 15;

  private static final int LAYOUT_UPDATERECORDS = 16;

  /**
   * Keyed by R.layout value. SparseIntArray.get returns 0 for a missing key, which is how an
   * unknown layoutId is told apart from a known one. The capacity of 16 matches the number of
   * entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    // Adding a layout needs four matching changes: a new constant, an entry here, a case in
    // getDataBinder and a tag entry in InnerLayoutIdLookup.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.add_profile, LAYOUT_ADDPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.include_profile, LAYOUT_INCLUDEPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.lab_results, LAYOUT_LABRESULTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.medical_history, LAYOUT_MEDICALHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.my_healthe_vet_reset_id, LAYOUT_MYHEALTHEVETRESETID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.my_hospitals_list, LAYOUT_MYHOSPITALSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.my_records, LAYOUT_MYRECORDS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.onboarding_medicare, LAYOUT_ONBOARDINGMEDICARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.onboarding_my_healthe_vet, LAYOUT_ONBOARDINGMYHEALTHEVET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.onboarding_profile_details, LAYOUT_ONBOARDINGPROFILEDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.onboarding_tricare, LAYOUT_ONBOARDINGTRICARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.onboarding_va, LAYOUT_ONBOARDINGVA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.profile_details, LAYOUT_PROFILEDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.summary, LAYOUT_SUMMARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.update_profile, LAYOUT_UPDATEPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valdanix.iBlueButton.R.layout.update_records, LAYOUT_UPDATERECORDS);
  }

  /**
   * Returns a new binding for a single root view, or null when layoutId is not in the lookup. A
   * known layout whose view has no tag throws RuntimeException, and a tag other than the expected
   * string throws IllegalArgumentException. For example, R.layout.summary maps to 14, so the view
   * must carry the tag "layout/summary_0" to get a SummaryBindingImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown ID comes back as 0, skips the whole block and reaches the final null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read once before the switch because every case compares against it.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case either returns or throws, so once a known code gets here control never falls
      // through to the trailing return.
      switch(localizedLayoutId) {
        case  LAYOUT_ADDPROFILE: {
          // equals is called on the literal, so a tag that is not a String fails the match and
          // leads to the IllegalArgumentException rather than a ClassCastException.
          if ("layout/add_profile_0".equals(tag)) {
            return new AddProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for add_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_INCLUDEPROFILE: {
          if ("layout/include_profile_0".equals(tag)) {
            return new IncludeProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for include_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_LABRESULTS: {
          if ("layout/lab_results_0".equals(tag)) {
            return new LabResultsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for lab_results is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDICALHISTORY: {
          if ("layout/medical_history_0".equals(tag)) {
            return new MedicalHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for medical_history is invalid. Received: " + tag);
        }
        case  LAYOUT_MYHEALTHEVETRESETID: {
          if ("layout/my_healthe_vet_reset_id_0".equals(tag)) {
            return new MyHealtheVetResetIdBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for my_healthe_vet_reset_id is invalid. Received: " + tag);
        }
        case  LAYOUT_MYHOSPITALSLIST: {
          if ("layout/my_hospitals_list_0".equals(tag)) {
            return new MyHospitalsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for my_hospitals_list is invalid. Received: " + tag);
        }
        case  LAYOUT_MYRECORDS: {
          if ("layout/my_records_0".equals(tag)) {
            return new MyRecordsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for my_records is invalid. Received: " + tag);
        }
        case  LAYOUT_ONBOARDINGMEDICARE: {
          if ("layout/onboarding_medicare_0".equals(tag)) {
            return new OnboardingMedicareBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for onboarding_medicare is invalid. Received: " + tag);
        }
        case  LAYOUT_ONBOARDINGMYHEALTHEVET: {
          if ("layout/onboarding_my_healthe_vet_0".equals(tag)) {
            return new OnboardingMyHealtheVetBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for onboarding_my_healthe_vet is invalid. Received: " + tag);
        }
        case  LAYOUT_ONBOARDINGPROFILEDETAILS: {
          if ("layout/onboarding_profile_details_0".equals(tag)) {
            return new OnboardingProfileDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for onboarding_profile_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ONBOARDINGTRICARE: {
          if ("layout/onboarding_tricare_0".equals(tag)) {
            return new OnboardingTricareBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for onboarding_tricare is invalid. Received: " + tag);
        }
        case  LAYOUT_ONBOARDINGVA: {
          if ("layout/onboarding_va_0".equals(tag)) {
            return new OnboardingVaBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for onboarding_va is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILEDETAILS: {
          if ("layout/profile_details_0".equals(tag)) {
            return new ProfileDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for profile_details is invalid. Received: " + tag);
        }
        case  LAYOUT_SUMMARY: {
          if ("layout/summary_0".equals(tag)) {
            return new SummaryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for summary is invalid. Received: " + tag);
        }
        case  LAYOUT_UPDATEPROFILE: {
          if ("layout/update_profile_0".equals(tag)) {
            return new UpdateProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for update_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_UPDATERECORDS: {
          if ("layout/update_records_0".equals(tag)) {
            return new UpdateRecordsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for update_records is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is not one of the sixteen mapped layouts.
    return null;
  }

  /**
   * Variant for an array of root views. A null or empty array returns null, and a known layoutId
   * whose first view has no tag throws RuntimeException. Every other path returns null, because no
   * case here builds a binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverses the tag check in getDataBinder: "layout/my_records_0" yields R.layout.my_records.
   * Returns 0 for a null tag or for a tag not in the map.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The first access here loads InnerLayoutIdLookup and runs its static block. The Integer can
    // be null, so it is unboxed only after the null check.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the variable name for a binding-variable ID, such as "myTextSize" for 4. An ID outside
   * 0 to 7 gives null, which is what SparseArray.get returns for a missing key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new one-element list on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * ID 0 is "_all", and IDs 1 to 7 must agree with the IDs the bindings use. For example,
   * AddProfileBindingImpl.setVariable maps 6 to setProfileNameTextSize, matching
   * "profileNameTextSize" here.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "actionIconDrawable");
      sKeys.put(2, "imageOuterCircleDrawable");
      sKeys.put(3, "myTextColor");
      sKeys.put(4, "myTextSize");
      sKeys.put(5, "profileNameTextColor");
      sKeys.put(6, "profileNameTextSize");
      sKeys.put(7, "profileNameVisibility");
    }
  }

  /**
   * Because the map sits in a nested holder class, it is built only when getLayoutId first runs.
   * Each key is the exact tag that getDataBinder expects for the same layout.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/add_profile_0", com.valdanix.iBlueButton.R.layout.add_profile);
      sKeys.put("layout/include_profile_0", com.valdanix.iBlueButton.R.layout.include_profile);
      sKeys.put("layout/lab_results_0", com.valdanix.iBlueButton.R.layout.lab_results);
      sKeys.put("layout/medical_history_0", com.valdanix.iBlueButton.R.layout.medical_history);
      sKeys.put("layout/my_healthe_vet_reset_id_0", com.valdanix.iBlueButton.R.layout.my_healthe_vet_reset_id);
      sKeys.put("layout/my_hospitals_list_0", com.valdanix.iBlueButton.R.layout.my_hospitals_list);
      sKeys.put("layout/my_records_0", com.valdanix.iBlueButton.R.layout.my_records);
      sKeys.put("layout/onboarding_medicare_0", com.valdanix.iBlueButton.R.layout.onboarding_medicare);
      sKeys.put("layout/onboarding_my_healthe_vet_0", com.valdanix.iBlueButton.R.layout.onboarding_my_healthe_vet);
      sKeys.put("layout/onboarding_profile_details_0", com.valdanix.iBlueButton.R.layout.onboarding_profile_details);
      sKeys.put("layout/onboarding_tricare_0", com.valdanix.iBlueButton.R.layout.onboarding_tricare);
      sKeys.put("layout/onboarding_va_0", com.valdanix.iBlueButton.R.layout.onboarding_va);
      sKeys.put("layout/profile_details_0", com.valdanix.iBlueButton.R.layout.profile_details);
      sKeys.put("layout/summary_0", com.valdanix.iBlueButton.R.layout.summary);
      sKeys.put("layout/update_profile_0", com.valdanix.iBlueButton.R.layout.update_profile);
      sKeys.put("layout/update_records_0", com.valdanix.iBlueButton.R.layout.update_records);
    }
  }
}
