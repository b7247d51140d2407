/*
 * Switches which one of several manifest activity aliases is enabled, with one alias per records
 * type. setManifestAlias looks at the runtime type of the value it is given and hands off to the
 * matching activate function. Each activate function builds a ComponentName for an alias from
 * APPLICATION_ID and the records class's canonical name with "Alias" appended, then sets that
 * component's state through PackageManager.setComponentEnabledSetting. The eight single-type
 * activate functions disable the aliases they list first and enable their own alias in the final
 * call. activateUpdateRecords only disables. The only shared state is the component enabled state
 * held by the system, which each call overwrites.
 */
package com.valdanix.ibb.refresh.authorize

import android.content.ComponentName
import android.content.pm.PackageManager

import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords
import com.valdanix.ibb.refresh.authorize.healthpartners.HealthPartnersRecords
import com.valdanix.ibb.refresh.authorize.hp.HpRecords
import com.valdanix.ibb.refresh.authorize.united_health_care.UnitedHealthCareRecords

/**
 * Used as the package part of every ComponentName in this file, while the class part comes from a
 * records class's canonical name, so the two strings need not share a prefix. For example, the
 * CareSource alias is package com.valdanix.iBlueButton with class
 * com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecordsAlias.
 */
private const val APPLICATION_ID = "com.valdanix.iBlueButton"

// Enables the manifest activity alias that matches the given records type.
fun <T> PackageManager.setManifestAlias(clazz: T) {
    // Dispatch goes by the runtime type of the value, so callers must pass an instance of a
    // records type. A Class or KClass object, null, or any type not listed matches no branch, and
    // the call then returns without touching any component. Branches are tested top to bottom, so
    // a value that is an instance of more than one listed type would take the earliest branch.
    // Eight types are routed here, and activateUpdateRecords has no branch, so it is reached only
    // by calling it directly.
    when (clazz) {
        is VaRecords -> {
            activateVaRecords()
        }
        is CareSourceRecords -> {
            activateCareSourceRecords()
        }
        is EpicRecords -> {
            activateEpicRecords()
        }
        is HealthPartnersRecords -> {
            activateHealthPartnersRecords()
        }
        is UnitedHealthCareRecords -> {
            activateUnitedHealthcareRecords()
        }
        is HpRecords -> {
            activateHpRecords()
        }
        is MedicareRecords -> {
            activateMedicareRecords()
        }
        is HumanaRecords -> {
            activateHumanaRecords()
        }
    }
}

/**
 * Makes the CareSource alias the enabled one by disabling the seven other aliases handled in this
 * file (HealthPartners, UnitedHealthCare, Epic, Medicare, Humana, Va, Hp) one at a time, then
 * enabling CareSource. Each call stands alone, so if one throws, the aliases already handled keep
 * their new state and the later ones stay as they were. Running it twice gives the same end state.
 */
fun PackageManager.activateCareSourceRecords() {
    // The class part is the canonical name plus "Alias". For example,
    // com.valdanix.ibb.refresh.authorize.healthpartners.HealthPartnersRecords becomes
    // com.valdanix.ibb.refresh.authorize.healthpartners.HealthPartnersRecordsAlias. Renaming or
    // moving a records class therefore changes the component name this code looks for.
    val healthPartnersRecords =
        ComponentName(APPLICATION_ID, HealthPartnersRecords::class.java.canonicalName + "Alias")
    // COMPONENT_ENABLED_STATE_DISABLED replaces whatever enabled state the manifest gives this
    // alias. DONT_KILL_APP asks the system not to stop the app's process because of the change, so
    // the switch can be made while the app is running.
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(APPLICATION_ID, UnitedHealthCareRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(APPLICATION_ID, EpicRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val medicareRecords =
        ComponentName(APPLICATION_ID, MedicareRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(APPLICATION_ID, HumanaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(APPLICATION_ID, HpRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    // The enable is the last step, so during the switch the CareSource alias is never on at the
    // same moment as any of the seven aliases disabled above.
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the Va alias the enabled one in the same way, disabling all seven other aliases before
 * enabling Va. The disables run in a different order than in activateCareSourceRecords. That order
 * does not change the end state, because each call sets one component independently. Only the
 * final enable has to stay last.
 */
fun PackageManager.activateVaRecords() {
    val healthPartnersRecords =
        ComponentName(APPLICATION_ID, HealthPartnersRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(APPLICATION_ID, UnitedHealthCareRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(APPLICATION_ID, EpicRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val medicareRecords =
        ComponentName(APPLICATION_ID, MedicareRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(APPLICATION_ID, HumanaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(APPLICATION_ID, HpRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    // Enabling Va last matters. If this call ran earlier, Va would be on together with the
    // previously enabled alias until that alias's own disable call ran.
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Disables seven aliases (HealthPartners, UnitedHealthCare, CareSource, Va, Epic, Hp, Medicare)
 * and enables none. After it returns, none of those seven is enabled, and any alias it does not
 * touch keeps its current state. Unlike the other activate functions it has no final enable step.
 */
fun PackageManager.activateUpdateRecords() {
    val healthPartnersRecords =
        ComponentName(APPLICATION_ID, HealthPartnersRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(APPLICATION_ID, UnitedHealthCareRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    // The same naming rule as elsewhere, split over several lines. The class part is EpicRecords'
    // canonical name followed by "Alias".
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(
            APPLICATION_ID,
            HpRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    // This is the last call in the function, and it disables Medicare rather than enabling
    // anything. The function therefore ends with all of its seven aliases off.
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the Epic alias the enabled one. It disables HealthPartners, UnitedHealthCare, CareSource,
 * Va, Medicare, Humana and Hp, then enables Epic. Those seven are every other alias handled in
 * this file, so if all calls succeed, Epic is the only one of the eight left on.
 */
fun PackageManager.activateEpicRecords() {
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(
            APPLICATION_ID,
            HpRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    // Epic is enabled only after the seven disables above, keeping the last-step rule the other
    // activate functions follow.
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the HealthPartners alias the enabled one. Its disable list has six entries: Medicare,
 * UnitedHealthCare, Humana, CareSource, Epic and Hp. The Va alias is not in that list, so whatever
 * state Va has before this call is left as it is afterwards.
 */
fun PackageManager.activateHealthPartnersRecords() {
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(
            APPLICATION_ID,
            HpRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    // Enabled only after the six disables above, so HealthPartners never overlaps with any of
    // those six during the switch.
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the UnitedHealthCare alias the enabled one. It first disables six aliases: Medicare,
 * Humana, CareSource, Epic, Hp and HealthPartners. Va is not among them and keeps its prior state.
 * Calling it again with the same system state changes nothing further.
 */
fun PackageManager.activateUnitedHealthcareRecords() {
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(
            APPLICATION_ID,
            HpRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    // UnitedHealthCare is switched on in the final call, after the six disables above.
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the Hp alias the enabled one. It disables Medicare, UnitedHealthCare, Humana, CareSource,
 * Epic and HealthPartners in that order. The Va alias is not touched here, so its state after the
 * call is whatever it was before.
 */
fun PackageManager.activateHpRecords() {
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val hpRecords =
        ComponentName(
            APPLICATION_ID,
            HpRecords::class.java.canonicalName + "Alias"
        )
    // Hp is enabled last, after the six disables above, matching the order the other activate
    // functions use.
    setComponentEnabledSetting(
        hpRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the Medicare alias the enabled one. It disables HealthPartners, UnitedHealthCare, Epic,
 * CareSource, Va and Humana. The Hp alias is not in this list and keeps whatever state it already
 * had.
 */
fun PackageManager.activateMedicareRecords() {
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    // Medicare is enabled last, after the six disables above.
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * Makes the Humana alias the enabled one. It disables HealthPartners, UnitedHealthCare, Epic,
 * CareSource, Va and Medicare, then enables Humana. As in activateMedicareRecords, the Hp alias is
 * outside the list and is left unchanged.
 */
fun PackageManager.activateHumanaRecords() {
    val healthPartnersRecords =
        ComponentName(
            APPLICATION_ID,
            HealthPartnersRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        healthPartnersRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val unitedhealthcareRecords =
        ComponentName(
            APPLICATION_ID,
            UnitedHealthCareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        unitedhealthcareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val epicRecords =
        ComponentName(
            APPLICATION_ID,
            EpicRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        epicRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val careSourceRecords =
        ComponentName(APPLICATION_ID, CareSourceRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        careSourceRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val vaRecords =
        ComponentName(APPLICATION_ID, VaRecords::class.java.canonicalName + "Alias")
    setComponentEnabledSetting(
        vaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    // Medicare is disabled as the sixth and final disable before the enable below. Any disable
    // added to this list has to go above the enable to keep the enable last.
    val medicareRecords =
        ComponentName(
            APPLICATION_ID,
            MedicareRecords::class.java.canonicalName + "Alias"
        )
    setComponentEnabledSetting(
        medicareRecords,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    val humanaRecords =
        ComponentName(
            APPLICATION_ID,
            HumanaRecords::class.java.canonicalName + "Alias"
        )
    // Humana is enabled only after the six disables above.
    setComponentEnabledSetting(
        humanaRecords,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}
