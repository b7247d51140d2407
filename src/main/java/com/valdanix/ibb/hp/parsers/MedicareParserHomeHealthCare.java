/*
 * Carries user annotations from a freshly parsed home health care list onto a stored list, and
 * trims the fresh list to entries already stored. The constructor only keeps the collaborators it
 * is given, and updateAnnotations works on its two arguments alone.
 */
package com.valdanix.ibb.hp.parsers;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Health Partners twin of medicare.parsers.MedicareParserHomeHealthCare. The Health Partners
 * download carries no home health claims, so this side only carries annotations over.
 */
public class MedicareParserHomeHealthCare {
    private static final String TAG = "MedicareParserHomeHealthCare";
    private HpParserUtils mHpParserUtils;
    private Api api;
    private Set<String> npiCodesRequiringLookup;
    private List<CodeLookup> conditionsRequiringLookup;
    private Utils utils;

    public MedicareParserHomeHealthCare(Api api, HpParserUtils mHpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mHpParserUtils = mHpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    /**
     * Matching uses HomeHealthCare.equals through contains and indexOf, so when there are
     * duplicates only the first equal stored entry is updated. Unmatched entries are collected
     * first and removed after the loop, because removing inside the for-each would throw
     * ConcurrentModificationException. Example: fresh [A, B] and stored [A'] with A equal to A'
     * gives A' the annotations of A and leaves fresh as [A].
     */
    public void updateAnnotations(List<HomeHealthCare> homeHealthCareList, List<HomeHealthCare> existingHomeHealthCareList) {
        List<HomeHealthCare> removeList = new ArrayList<>();
        for (HomeHealthCare j : homeHealthCareList) {
            if (existingHomeHealthCareList.contains(j)) {
                HomeHealthCare foundHomeHealthCare = existingHomeHealthCareList.get(existingHomeHealthCareList.indexOf(j));
                foundHomeHealthCare.copyAnnotatedFieldsOnlyFrom(j);
            } else {
                removeList.add(j);
            }
        }
        if (removeList.size() > 0) {
            homeHealthCareList.removeAll(removeList);
        }
    }
}
