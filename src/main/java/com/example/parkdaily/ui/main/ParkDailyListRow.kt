package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.tapTarget

/** Listenzeile: Symbol, Titel mit Unterzeile, optionales Etikett und Aktionen rechts. */
@Composable
fun ParkDailyListRow(
    icon: Int,
    label: String,
    caption: String?,
    onClick: (() -> Unit)?,
    badgeText: String? = null,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.tapTarget(Role.Button, label, onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BigIcon(icon, null, 22.dp)
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            caption?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.mutedText)
            }
        }
        badgeText?.takeIf { it.isNotEmpty() }?.let { MetaChip(it) }
        trailing()
    }
}

@Composable
fun BigIcon(icon: Int, contentDescription: String?, size: Dp) {
    Icon(painterResource(icon), contentDescription, Modifier.size(size), tint = AppTheme.colors.primary)
}
