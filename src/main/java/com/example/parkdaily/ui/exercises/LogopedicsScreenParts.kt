/*
 * Holds the fixed German-language pieces of a speech-therapy exercise screen: a bold title, a
 * back-arrow icon, and the body of an introductory card. Each piece is a stored composable lambda,
 * not a function, so callers can pass it straight into a slot parameter. The pieces share no state
 * and read their colors from AppTheme and MaterialTheme each time they compose.
 */
package com.example.parkdaily.ui.exercises

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.R
import com.example.parkdaily.theme.AppTheme

/**
 * Because this is a singleton object, each lambda is created once and the same instance is handed
 * out on every access.
 */
internal object LogopedicsScreenParts {
    @JvmField
    val title: @Composable () -> Unit = {
        Text(
            text = "Logopädie-Übungen",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The icon shows no visible text, so "Zurück" is the only label accessibility services can
     * announce.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Zurück"
        )
    }

    /**
     * The ColumnScope receiver means this can only run inside a Column, which stacks the header
     * row, spacer and explanation vertically.
     */
    @JvmField
    val introCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Round accent-tinted badge holding the volume icon
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(AppTheme.colors.accent.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // A null description marks the icon as decorative, so screen readers skip it and
                // rely on the heading next to it.
                Icon(
                    painter = painterResource(
                        id = R.drawable.tabler_volume
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AppTheme.colors.accent
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = "Logopädisches Training",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The subtitle is dimmed to 60% and the explanation below to 70%, so both stay
                // visually beneath the full-strength heading.
                Text(
                    text = "Stimme, Lautstärke, Artikulation & Schlucken",
                    color = MaterialTheme.colorScheme.onSurface.copy(
                        alpha = 0.6f
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Parkinson verringert unbemerkt die Stimm-Lautstärke und Gesichtsmimik. Regelmäßiges logopädisches Training kräftigt Atem- & Kehlkopfmuskeln und schützt vor Verschlucken.",
            color = MaterialTheme.colorScheme.onSurface.copy(
                alpha = 0.7f
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
