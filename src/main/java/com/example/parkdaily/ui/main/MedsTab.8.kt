package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.data.PDMedicationCatalogEntry
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.tapTarget

// Callbacks used by the medication form to pick a catalog entry and to edit or remove
// intake times, plus the unit stepper button.

/** Selects a catalog entry; -1 clears the selection, otherwise name and class are taken from the entry. */
private fun onCatalogPicked(
    catalog: List<PDMedicationCatalogEntry>,
    selectedCatalogIndex: MutableState<Int>,
    selectedStrengthIndex: MutableState<Int>,
    manualName: MutableState<String>,
    manualClass: MutableState<MedDrugClass>,
    idx: Int,
) {
    selectedCatalogIndex.value = idx
    if (idx == -1) {
        selectedStrengthIndex.value = -1
        return
    }
    // Starts at the first strength so an index left over from the previous entry is not carried
    // over.
    selectedStrengthIndex.value = 0
    // Any idx other than -1 must be a valid catalog position, or this throws.
    val ent = catalog[idx]
    // Overwrites whatever name and class were typed by hand.
    manualName.value = ent.displayName
    manualClass.value = ent.drugClass
}

/** Replaces the intake time at [index]. */
private fun onIntakeTimeChanged(
    index: Int,
    intakeTimes: MutableState<List<String>>,
    newTime: String,
) {
    // Builds a new list and reassigns it, because changing the held list in place would not notify
    // the state. An out-of-range index throws IndexOutOfBoundsException.
    intakeTimes.value = intakeTimes.value.toMutableList().also { it[index] = newTime }
}

/** Removes the intake time at [index]. */
private fun onIntakeTimeRemoved(
    index: Int,
    intakeTimes: MutableState<List<String>>,
) {
    // Later times shift down one position, so indices held from before the removal become stale.
    intakeTimes.value = intakeTimes.value.toMutableList().also { it.removeAt(index) }
}

@Composable
private fun UnitStepperButton(
    label: String,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // 48dp matches the usual minimum touch size; the border uses the clip's shape so the edges
    // line up.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.elevatedFill)
            .border(BorderStroke(1.dp, colors.hairline), RoundedCornerShape(14.dp))
            .tapTarget(onClick = onClick, contentDescription = contentDescription, role = Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
