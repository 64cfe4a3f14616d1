package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// Key ohne Argumente
@Serializable
data object FingerTapTest : NavKey
