/*
 * Holds NPI display helpers for adapters that extend this class. Each helper resolves an NPI
 * through a caller-supplied provider map and sets the matching containers' text and visibility. As
 * it stands, the base reports zero items, so RecyclerView never calls its empty onBindViewHolder
 * or its onCreateViewHolder, which returns null. A subclass that shows rows needs its own versions
 * of all three.
 */
package com.valdanix.ibb.summary.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.util.Utils;

import java.util.Map;

public class HxBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null or "unkno"-containing NPIs hide both provider and phone. For a resolved provider the
     * name is shown even if formatting gives an empty string, and the phone is shown as raw text,
     * not formatted. When the NPI is empty or not found, the provider and phone containers are
     * hidden.
     */
    protected void displayProviderNpi(Utils utils, Map<NpiKey, NpiProvider> npiProvidersMap, String doctorNpi, TextView providerTv, ViewGroup providerContainer, TextView providerLblTv, TextView telephoneTv, TextView telephoneLblTv, ViewGroup telephoneContainer) {
        if( doctorNpi != null && doctorNpi.toLowerCase().indexOf("unkno") < 0) {
            if (!TextUtils.isEmpty(doctorNpi)) {
                NpiKey npiKey = new NpiKey(doctorNpi);
                // Called with a null map, this line throws for any known, non-empty NPI.
                if (npiProvidersMap.containsKey(npiKey)) {
                    NpiProvider npiProvider = npiProvidersMap.get(npiKey);
                    if (npiProvider != null) {
                        String providerName =
                                utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());

                        providerTv.setText(providerName);
                        providerContainer.setVisibility(View.VISIBLE);

                        String phone = npiProvider.getPhone();
                        if (!TextUtils.isEmpty(phone)) {
                            telephoneTv.setText(phone);
                            telephoneContainer.setVisibility(View.VISIBLE);
                        } else {
                            telephoneContainer.setVisibility(View.GONE);
                        }
                    } else {
                        providerContainer.setVisibility(View.GONE);
                        telephoneContainer.setVisibility(View.GONE);
                    }
                } else {
                    providerContainer.setVisibility(View.GONE);
                    telephoneContainer.setVisibility(View.GONE);
                }
            } else {
                providerContainer.setVisibility(View.GONE);
                telephoneContainer.setVisibility(View.GONE);
            }
        } else {
            telephoneContainer.setVisibility(View.GONE);
            providerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike displayProviderNpi, a null NPI skips the first branch, reaches the TextUtils.isEmpty
     * check and is hidden there. The container is made visible before the lookup and hidden again
     * on every failure. It ends visible only when the NPI maps to a non-null provider, whose legal
     * business name is then shown.
     */
    protected void displayFacilityNpi(Map<NpiKey, NpiProvider> npiProvidersMap, String facilityNpi, TextView facilityNameTv,  ViewGroup facilityContainer,TextView facilityLblTv) {
        // For example, an NPI of Unknown lowercases to unknown, contains unkno, and hides the
        // facility.
        if( facilityNpi != null && facilityNpi.toLowerCase().indexOf("unkno") >= 0) {
            facilityContainer.setVisibility(View.GONE);
        } else {
            facilityContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(facilityNpi)) {
                NpiKey npiKey = new NpiKey(facilityNpi);
                if (npiProvidersMap.containsKey(npiKey)) {
                    NpiProvider npiProvider = npiProvidersMap.get(npiKey);
                    if (npiProvider != null) {
                        facilityNameTv.setText(npiProvider.getLegalBusinessName());
                        facilityContainer.setVisibility(View.VISIBLE);
                    } else {
                        facilityContainer.setVisibility(View.GONE);
                    }
                } else {
                    facilityContainer.setVisibility(View.GONE);
                }
            } else {
                facilityContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A count of zero keeps RecyclerView from ever creating or binding rows through this base.
     */
    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }
}
