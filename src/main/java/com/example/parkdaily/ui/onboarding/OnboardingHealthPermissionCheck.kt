/*
 * Clears requestingHealth, then sets healthGranted to whatever HealthConnectService.hasPermissions
 * reports for the given context.
 */
package com.example.parkdaily.ui.onboarding

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.parkdaily.data.HealthConnectService

internal suspend fun checkHealthPermissions(
    context: Context,
    requestingHealth: MutableState<Boolean>,
    healthGranted: MutableState<Boolean>
) {
    requestingHealth.value = false
    healthGranted.value = HealthConnectService.hasPermissions(context)
}
