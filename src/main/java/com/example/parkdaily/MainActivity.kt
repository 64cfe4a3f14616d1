package com.example.parkdaily

import androidx.compose.runtime.staticCompositionLocalOf
import com.example.parkdaily.data.AppViewModel

/**
 * This is a static local, so providing a new value recomposes the whole subtree below.
 */
val LocalAppViewModel = staticCompositionLocalOf<AppViewModel> {
    // There is no default, so reading it without a provider fails during composition.
    error("No AppViewModel provided")
}
