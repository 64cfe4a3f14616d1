package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.R
import com.example.parkdaily.data.MedIntakeItem
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.MetaChip
import java.text.SimpleDateFormat
import java.util.Date

// Shows one medication intake with its time, status, name, dose and the take and snooze actions.
@Composable
private fun MedIntakeRow(intake: MedIntakeItem, timeFormat: SimpleDateFormat, onTake: () -> Unit, onSnooze: (Int) -> Unit) {
    val med = intake.medication
    // Taken depends only on takenAt, not on status, so a missed intake can be taken and is then
    // shown with its taken time.
    val taken = intake.takenAt != null
    // Only the missed status counts as overdue; late still gets the normal label and the snooze
    // buttons.
    val overdue = intake.status == MedStatus.missed
    // Both when expressions must cover every MedStatus value, so adding a status will not compile
    // until it gets a label and a colour here.
    val statusLabel = when (intake.status) {
        MedStatus.pending -> "Ausstehend"
        MedStatus.onTime -> "Pünktlich"
        MedStatus.late -> "Spät"
        MedStatus.missed -> "Ausgeblieben"
    }
    val statusColor = when (intake.status) {
        MedStatus.pending -> AppTheme.colors.primary
        MedStatus.onTime -> AppTheme.colors.success
        MedStatus.late -> AppTheme.colors.accent
        MedStatus.missed -> AppTheme.colors.danger
    }
    val takeTitle =
        when {
            // The patch check comes first, so a missed patch still reads "Pflaster anwenden"
            // instead of the late-intake label.
            med?.isRotigotinePatch() == true -> "Pflaster anwenden"
            overdue -> "Später eingenommen"
            else -> "Jetzt einnehmen"
        }
    // The red outline appears only for a missed intake that is still untaken. Otherwise the border
    // has zero width and is transparent.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.elevatedFill, RoundedCornerShape(14.dp))
            .border(
                width = if (overdue && !taken) 1.5.dp else 0.dp,
                color = if (overdue && !taken) AppTheme.colors.danger.copy(alpha = 0.35f) else Color.Transparent,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        timeFormat.format(Date(intake.scheduledAt)),
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                    MetaChip(statusLabel, statusColor)
                }
                // A null medication still renders, with a generic name and an empty dose line.
                Text(med?.name ?: "Medikament", style = MaterialTheme.typography.bodyLarge)
                Text(
                    med?.dose ?: "",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The `!!` is guarded by the null check on the same property just before it.
                if (taken && intake.takenAt != null) Text(
                    "Eingenommen um ${
                        timeFormat.format(
                            Date(
                                intake.takenAt!!
                            )
                        )
                    }",
                    color = AppTheme.colors.success,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Once taken, the hints and all actions are hidden, leaving only the taken time.
        if (!taken) {
            // These two checks are independent, so a medication matching both shows both hints.
            if (med?.isOpicapone() == true) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(AppTheme.colors.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_alert_triangle),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.colors.accent
                    )
                    Text(
                        "Ongentys: 1 Stunde vorher und nachher keine Nahrung.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            if (med?.isRotigotinePatch() == true) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.primary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_info_circle),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.colors.primary
                    )
                    Text(
                        "Beim Anwenden die Klebestelle wählen — nicht dieselbe Stelle innerhalb von 14 Tagen.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            BigButton(takeTitle, onTake, Modifier.fillMaxWidth(), BigButtonVariant.PRIMARY)
            // Snoozing is offered only while the intake is not missed; a missed intake keeps just
            // the take button, labelled as a late intake.
            if (!overdue) Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button passes its own minute count, 10 or 15, to onSnooze, and weight(1f)
                // splits the row evenly between them.
                listOf(10, 15).forEach { minutes ->
                    BigButton(
                        "In ${minutes} Min.",
                        { onSnooze(minutes) },
                        Modifier.weight(1f),
                        BigButtonVariant.SECONDARY
                    )
                }
            }
        }
    }
}
