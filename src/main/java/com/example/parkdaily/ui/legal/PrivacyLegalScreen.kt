/*
 * Shows a fixed, scrollable German legal and privacy notice under a top bar, and its back button
 * hands control to the caller's onBack.
 */
package com.example.parkdaily.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton

/**
 * The opt-in is required because TopAppBar and its colour defaults are experimental Material 3
 * APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyLegalScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // canvasTop is used both for the app bar and for the top of the gradient, so the bar blends
    // into the background.
    val tokens = AppTheme.colors
    // Scaffold passes the bar's height as inner. The column applies it before the background so
    // the gradient starts below the bar. It scrolls before its 16 dp padding, so the padding moves
    // with the content instead of shrinking the viewport.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rechtliches", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { AppTextButton(text = "Zurück", onClick = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = tokens.canvasTop),
            )
        },
    ) { inner: PaddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(inner)
                .background(Brush.verticalGradient(listOf(tokens.canvasTop, tokens.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("ParkDaily", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The texts are inline literals, not resources, so any change of wording is made here.
            Text(
                "ParkDaily ist kein Medizinprodukt und ersetzt keinen Arzt, keine Therapie und keine Apotheke. " +
                    "Medikamenten-Infos, Symptom-Check und KI-Texte sind Orientierungshilfen, keine Diagnose.",
            )
            Text(
                "Standard: Daten bleiben auf dem Gerät. Optional kannst du eine Praxis-Verbindung " +
                    "(Cloudflare Worker) und manuelle Backups/Exports nutzen.",
            )
            Text(
                "Standort wird nur im SOS-Fall und nur nach deiner Freigabe gelesen. " +
                    "Health Connect, Kamera (Medplan-Scan) und Benachrichtigungen sind optional.",
            )
            // The text colour is onBackground at 65 percent alpha, which keeps it readable on the
            // theme background while marking it as secondary to the notices above.
            Text(
                "Kontakt / Impressum: siehe Play-Store-Eintrag bzw. Entwicklerangaben.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            )
        }
    }
}
