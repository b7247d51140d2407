/*
 * Declares a nested View interface that has no members.
 */
package com.valdanix.ibb.onboarding_my_healthe_vet;

public interface OnboardingMyHealtheVetContract {
    interface  View {
    }

}
