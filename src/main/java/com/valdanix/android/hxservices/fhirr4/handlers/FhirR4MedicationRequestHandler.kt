package com.valdanix.android.hxservices.fhirr4.handlers

/**
 * The R4 MedicationRequest handler is the one written for Humana, which parses R4
 * MedicationRequest resources for every emr key.
 */
typealias FhirR4MedicationRequestHandler = com.valdanix.android.hxservices.humana.MedicationRequestHandler
