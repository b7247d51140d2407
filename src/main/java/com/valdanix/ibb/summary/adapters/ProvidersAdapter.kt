/*
 * Binds Provider records to RecyclerView rows, naming each one from its matching NpiProvider in
 * api.npiProviders and marking private, in-error or not-in-use entries. update replaces the list,
 * reloads the NPI list and sort value from the api, then redraws every row. getFilter builds a
 * CustomProvidersFilter once, from the list and sort value current at its first call; later update
 * calls do not replace what that filter was given. Each bound row passes clicks, with the
 * provider, its NpiProvider and the position, to the layout listener.
 */
package com.valdanix.ibb.summary.adapters

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.valdanix_services.NpiKey
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils
import com.valdanix.ibb.models.Provider
import com.valdanix.ibb.summary.button.SummaryButton
import com.valdanix.ibb.summary.filters.CustomProvidersFilter
import com.valdanix.ibb.summary.listeners.ProvidersLayoutListener
import com.valdanix.ibb.util.Constants
import com.valdanix.ibb.util.Utils

class ProvidersAdapter(
  private val api: Api,
  private val context: Context,
  private val summaryButtonListener: SummaryButton.SummaryButtonListener,
  private val layoutListener: ProvidersLayoutListener
) : RecyclerView.Adapter<ProvidersAdapter.ViewHolder>(), Filterable {
  /**
   * The list rows are drawn from; update sets it and providersFilter to the same list.
   */
  private var items: List<Provider> = ArrayList()
  private var localFilter: Constants.Filter? = null
  private val inflater: LayoutInflater = LayoutInflater.from(context)
  private val utils: Utils = Utils()
  private var providers: List<Provider> = ArrayList()
  private var npiProvidersMap: Map<NpiKey, NpiProvider>? = null
  private var resolvedNpis: List<NpiProvider> = ArrayList()
  private val resources: Resources = context.resources
  private var customFilter: CustomProvidersFilter? = null
  private var providersFilter: List<Provider> = ArrayList()
  private val parserUtils: MedicareParserUtils = MedicareParserUtils()
  /**
   * Read at construction and again on each update.
   */
  private var globalSortValue: Int = api.globaSortValue
  private val gson: Gson
  fun update(providers: List<Provider>) {
    this.globalSortValue = api.globaSortValue
    this.items = providers
    this.providersFilter = providers
    val temp = api.npiProviders
    // A null api.npiProviders keeps the previously resolved list rather than clearing it.
    if (temp != null) {
      this.resolvedNpis = temp
    }
    Log.d("tag", "providers")
    notifyDataSetChanged()
  }

  override fun getFilter(): Filter {
    if (customFilter == null) {
      customFilter = CustomProvidersFilter(providersFilter, this, globalSortValue)
    }
    return customFilter!!
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view: View =
      inflater.inflate(R.layout.summary_button_providers_row, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val adapterPosition = holder.bindingAdapterPosition
    val provider: Provider = items[adapterPosition]
    // The lookup uses NpiProvider equality against a probe built only from the NPI code; when
    // indexOf gives -1, that bare probe stands in for the resolved record.
    val npiIndex = resolvedNpis.indexOf(NpiProvider(provider.npiCode))

    var npiProvider = NpiProvider(provider.npiCode)
    if (npiIndex > -1) npiProvider = resolvedNpis[npiIndex]

    val privateInfo = provider.privateState
    val nameTv: TextView = holder.itemView.findViewById<TextView>(R.id.name_tv)
    val privateIv: View =
      holder.itemView.findViewById<View>(R.id.entry_private)
    val closedIv: View = holder.itemView.findViewById<View>(R.id.alert)
    val annotationContainer: View =
      holder.itemView.findViewById<View>(R.id.annotation_container)
    val row: View = holder.itemView.findViewById<View>(R.id.row)

    var privateFlag = false
    // Any privateState other than null or FALSE (in any letter case) counts as private.
    if (privateInfo == null || HMContext.FALSE.equals(privateInfo, ignoreCase = true)) {
      privateIv.visibility = View.INVISIBLE
    } else {
      privateIv.visibility = View.VISIBLE
      privateFlag = true
    }

    // A missing inError counts as not in error, and a missing inUse counts as in use.
    var notInError =
      provider.inError == null || HMContext.FALSE.equals(provider.inError, ignoreCase = true)
    val useFlag =
      provider.inUse == null || HMContext.TRUE.equals(provider.inUse, ignoreCase = true)

    // The annotation container shows when the entry is private, in error or not in use, while the
    // alert icon shows only for the last two.
    if (notInError and useFlag) {
      closedIv.visibility = View.INVISIBLE
      if (!privateFlag) {
        annotationContainer.visibility = View.GONE
      } else {
        annotationContainer.visibility = View.VISIBLE
      }
    } else {
      closedIv.visibility = View.VISIBLE
      annotationContainer.visibility = View.VISIBLE
    }

    // The last name falls back to the provider's NPI code when the NPI record has none.
    var lastName = provider.npiCode
    if (npiProvider.lastName != null) {
      lastName = npiProvider.lastName
    }

    var firstName = npiProvider.legalFirstName
    if (firstName == null || firstName.isEmpty()) firstName = ""

    var credentials = npiProvider.legalCredentials
    if (credentials == null || credentials.isEmpty()) credentials = ""

    var legalBusinessName = npiProvider.legalBusinessName

    // The listener receives the resolved or bare NpiProvider and the position given to this bind.
    row.setOnClickListener { layoutListener.onRowClicked(provider, npiProvider, position) }

    val npiCode = npiProvider.npiCode
    val npiType = npiProvider.enumerationType
    // NPI-2 entries show the business name and others the formatted person name. Either falls back
    // to the NPI code when its name is missing; for example, an individual with a known last name
    // but no first name shows only the code.
    if (npiType == "NPI-2") {
      if (npiProvider.legalBusinessName != null && npiProvider.legalBusinessName?.isNotEmpty() == true) nameTv.text =
        npiProvider.legalBusinessName
      else nameTv.setText(npiProvider.npiCode)
    } else {
      if (firstName != "") {
        val providerName = utils.formatProviderName(firstName, lastName, credentials)
        nameTv.setText(providerName)
      } else {
        nameTv.setText(npiProvider.npiCode)
      }
    }

    // Position 0 gets the colour resource named odd and position 1 the one named even, alternating
    // from there.
    if (holder.bindingAdapterPosition % 2 == 0) {
      row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_providers))
    } else {
      row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_providers))
    }
  }

  override fun getItemCount(): Int {
    if (items.size == 0) return 0
    return 0 + items.size
  }

  /**
   * Every row shares one view type, so any recycled holder fits any position.
   */
  override fun getItemViewType(position: Int): Int {
    return 0
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

  /**
   * gson has no initializer where it is declared; this block gives it the api's instance.
   */
  init {
    this.gson = api.gson
  }
}
