package com.example.parkdaily.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.parkdaily.ui.main.SettingsDialog

@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenPrivacy: () -> Unit, modifier: Modifier = Modifier) {
    // Passes its arguments through unchanged; all the content comes from SettingsDialog.
    SettingsDialog(onBack, modifier, onOpenPrivacy)
}
