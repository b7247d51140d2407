/*
 * Adds no members to DeduplicatedMedication; it only gives that data a separate type.
 */
package com.valdanix.ibb.api.models;

import com.valdanix.ibb.models.DeduplicatedMedication;

public class InUseMedication extends DeduplicatedMedication {
}
