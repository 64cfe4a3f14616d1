/*
 * Lists the six onboarding steps, declared in order from TODAY through FINISH.
 */
package com.example.parkdaily.ui.onboarding

internal enum class OnboardingStep {
    TODAY,
    MEDICATIONS,
    HEALTH,
    ACTIVITY,
    PERSONALIZE,
    FINISH
}
