package com.example.parkdaily.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.parkdaily.ui.main.SettingsDialog

@Composable
fun SettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Passes onBack and modifier through unchanged; all the content comes from SettingsDialog.
    SettingsDialog(onBack, modifier)
}
