package com.example.parkdaily

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.theme.AccessibilityState
import com.example.parkdaily.theme.LocalAccessibilityState
import com.example.parkdaily.theme.ParkDailyTheme

/**
 * This is a static local, so providing a new value recomposes the whole subtree below.
 */
val LocalAppViewModel = staticCompositionLocalOf<AppViewModel> {
    // There is no default, so reading it without a provider fails during composition.
    error("No AppViewModel provided")
}

/** The launcher activity: loads the content once, then hosts the whole Compose UI. */
class MainActivity : ComponentActivity() {
    // An own factory: the default one keeps the first Application it saw in a static.
    private val vm: AppViewModel by viewModels { viewModelFactory { initializer { AppViewModel(application) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model outlives configuration changes; it is bootstrapped once per instance.
        if (!vm.isReady) vm.bootstrap()
        handleIntent(intent)
        val accessibility = AccessibilityState(this)
        setContent {
            CompositionLocalProvider(
                LocalAppViewModel provides vm,
                LocalAccessibilityState provides accessibility,
            ) {
                ParkDailyTheme { MainNavigation() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.handleBecameActive()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** The reminder and the tile open the Meds tab; the launcher shortcut starts voice logging. */
    private fun handleIntent(intent: Intent?) {
        if (intent?.getStringExtra("tab") == "meds") vm.selectedTab = AppTab.MEDS
        if (intent?.action == ACTION_VOICE_LOG) {
            vm.selectedTab = AppTab.MEDS
            vm.requestVoiceIntakeLog = true
        }
    }

    companion object {
        /** The action of the voice-log launcher shortcut in res/xml/shortcuts.xml. */
        const val ACTION_VOICE_LOG = "com.example.parkdaily.ACTION_VOICE_LOG"
    }
}
