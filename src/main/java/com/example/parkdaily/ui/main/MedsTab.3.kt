package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.parkdaily.R
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.MedicationInfoButton
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.drugClassColor
import com.example.parkdaily.ui.components.tapTarget
import kotlin.math.roundToInt

/**
 * Lists the given medications inside one card, with a plus menu for adding more. The scan and PZN
 * entries appear only when their callbacks are non-null, both in the menu and in the empty state,
 * so callers switch those routes off by passing null.
 */
@Composable
fun MedsTab(
    meds: List<MedicationItem>,
    onNavigateToScan: (() -> Unit)? = null,
    onNavigateToPzn: (() -> Unit)? = null,
) {
    // This state is remembered per call site, so it survives recomposition when meds changes but
    // not leaving the composition.
    val showAddMed = remember { mutableStateOf(false) }
    val editingMed = remember { mutableStateOf<MedicationItem?>(null) }
    val pendingDeleteMed = remember { mutableStateOf<MedicationItem?>(null) }

    ParkDailyCard {
        // The menu starts closed. Every item below sets this back to false before acting, so the
        // menu never stays open over whatever the action brings up.
        val showPlusMenu = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "Meine Medikamente",
                style = MaterialTheme.typography.titleMedium,
            )
            // The Box wraps both the button and the menu so the DropdownMenu anchors to the plus
            // button rather than to the row.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { showPlusMenu.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "Medikament hinzufügen")
                }
                DropdownMenu(
                    expanded = showPlusMenu.value,
                    onDismissRequest = { showPlusMenu.value = false },
                ) {
                    // Clearing editingMed first means a row tapped earlier is not carried into the
                    // manual add flow.
                    DropdownMenuItem(
                        text = { Text("Manuell hinzufügen") },
                        onClick = {
                            showPlusMenu.value = false
                            editingMed.value = null
                            showAddMed.value = true
                        },
                    )
                    if (onNavigateToScan != null) {
                        DropdownMenuItem(
                            text = { Text("Medikationsplan scannen") },
                            onClick = {
                                showPlusMenu.value = false
                                onNavigateToScan()
                            },
                        )
                    }
                    if (onNavigateToPzn != null) {
                        DropdownMenuItem(
                            text = { Text("PZN scannen / nachschlagen") },
                            onClick = {
                                showPlusMenu.value = false
                                onNavigateToPzn()
                            },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // With no entries, the same add routes are offered as full-width buttons. Manual entry is
        // always present, so this state never ends up with no action.
        if (meds.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Wähle ein gängiges Parkinson-Medikament aus dem Katalog, scanne deinen Medikationsplan oder trage ein eigenes ein.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (onNavigateToScan != null) {
                    BigButton("Medikationsplan scannen", {
                        onNavigateToScan()
                    }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.PRIMARY)
                }
                if (onNavigateToPzn != null) {
                    BigButton("PZN scannen / nachschlagen", {
                        onNavigateToPzn()
                    }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.SECONDARY)
                }
                BigButton("Manuell hinzufügen", {
                    editingMed.value = null
                    showAddMed.value = true
                }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.SECONDARY)
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole row is a tap target that stores m in editingMed, so tapping anywhere
                // outside the trailing buttons selects that item for editing.
                for (m in meds) {
                    // Rounded row with a drug-class tinted icon
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                AppTheme.colors.elevatedFill,
                                RoundedCornerShape(14.dp),
                            )
                            .tapTarget(role = Role.Button, contentDescription = "Bearbeiten", onClick = { editingMed.value = m })
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // weight(1f) gives the text column the remaining width, so long titles
                        // wrap instead of pushing the info and delete buttons off the row.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            // The tile uses the drug-class colour at 15% alpha behind an icon in
                            // the full colour. The icon has a null contentDescription because the
                            // row already carries its own.
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        drugClassColor(AppTheme.colors, m.drugClass).copy(alpha = 0.15f),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painterResource(R.drawable.tabler_pill_filled),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = drugClassColor(AppTheme.colors, m.drugClass),
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    m.listTitle,
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                m.listDetail?.let { d ->
                                    Text(
                                        d,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                    )
                                }
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    MetaChip(
                                        label = m.drugClass.label,
                                        chipColor = drugClassColor(AppTheme.colors, m.drugClass),
                                    )
                                    // An empty dose string is skipped rather than leaving a blank
                                    // gap beside the chip.
                                    if (m.dose.isNotEmpty()) {
                                        Text(
                                            text = m.dose,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                        )
                                    }
                                }
                                // Times are joined as "08:00 · 20:00". An empty list gives an
                                // empty string, but the Text is still laid out.
                                val timesText = m.times.joinToString(" · ")
                                Text(
                                    text = timesText,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                                // The stock line appears only when stockUnits is set. The day
                                // estimate is added only for low stock with a known estimate: 3.6
                                // days shows as "~4 Tage". days must not be NaN, since roundToInt
                                // throws for it.
                                m.stockUnits?.let { u ->
                                    val days = m.daysOfStockRemaining
                                    val value = if (m.isLowStock && days != null) {
                                        "Vorrat: $u · ~${days.roundToInt()} Tage"
                                    } else {
                                        "Vorrat: $u"
                                    }
                                    // Low stock is marked twice, with the accent colour and with
                                    // bold, so the warning does not rely on colour alone.
                                    Text(
                                        value,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (m.isLowStock) AppTheme.colors.accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                        fontWeight = if (m.isLowStock) FontWeight.Bold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            MedicationInfoButton(
                                m.catalogId,
                                m.name,
                                m.drugClass,
                                Modifier,
                                "Info",
                                true,
                            )
                            // This only records the item in pendingDeleteMed. meds is read-only
                            // here, so nothing in this function removes an entry.
                            IconButton(onClick = { pendingDeleteMed.value = m }) {
                                Icon(Icons.Default.Delete, contentDescription = "Löschen")
                            }
                        }
                    }
                }
            }
        }

    }

}
