@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.exercises

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.MeditationItem
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BreathingMeditationDialog
import com.example.parkdaily.ui.components.BreathingPattern
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.ParkDailyCard

/**
 * The meditations of meditations.json. Starting one opens the breathing session with the
 * meditation's pattern (a [BreathingPattern] name, any case; else 4-7-8) and length preselected.
 */
@Composable
fun MeditationHubScreen(onBack: () -> Unit) {
    val vm = LocalAppViewModel.current
    var running by remember { mutableStateOf<MeditationItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Meditation", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            vm.meditations.forEach { item ->
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MetaChip(item.category)
                        MetaChip("${item.durationMin} Min.", AppTheme.colors.secondary)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(item.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(item.purpose, color = AppTheme.colors.primary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        item.description,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    item.prompts.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                    Spacer(Modifier.height(12.dp))
                    BigButton("${item.title} starten", onClick = { running = item }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    running?.let { item ->
        BreathingMeditationDialog(
            onDismiss = { running = null },
            initialPattern = BreathingPattern.entries.firstOrNull { it.name.equals(item.pattern, ignoreCase = true) }
                ?: BreathingPattern.RELAXING,
            initialMinutes = item.durationMin,
        )
    }
}
