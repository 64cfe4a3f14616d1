package com.example.parkdaily.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.parkdaily.ui.main.SettingsContent

@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenPrivacy: () -> Unit, modifier: Modifier = Modifier) {
    // Passes its arguments through unchanged; all the content comes from SettingsContent.
    SettingsContent(onBack, modifier, onOpenPrivacy)
}
