/*
 * Renders the nutrition screen as one scrolling column over a gradient: an optional daily tip
 * card, a water card with a progress hint, two daily task toggles, today's meal list, and a dialog
 * for adding a meal. Every value shown is read from the view model during composition, and each
 * user action is forwarded to one of its methods: addWater, markNutritionRead, confirmMealTiming,
 * logMeal or deleteMeal. Each meal is checked against the dose times of levodopa medications
 * through NotificationService.proteinWarning, and the result drives the warning text and the red
 * border. The only local state is whether the add-meal dialog is open, plus the draft fields
 * inside that dialog.
 */
package com.example.parkdaily.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.R
import com.example.parkdaily.data.NotificationService
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.ParkDailyTimeField
import com.example.parkdaily.ui.components.SectionHeader
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.WaterBottleView

@Composable
fun NutritionTab(modifier: Modifier = Modifier) {
    // The view model comes from the LocalAppViewModel composition local rather than a parameter,
    // so the tab reads and writes whichever instance the enclosing provider supplies.
    val viewModel = LocalAppViewModel.current
    val scrollState = rememberScrollState()
    val dailyLog = viewModel.dailyLog
    val todayKey = viewModel.todayKey
    val waterGoalMl = viewModel.store.waterGoalMl
    val todayNutrition = viewModel.todayNutrition
    // Read on every composition: logMeal and deleteMeal refresh after their write, and the
    // republished dailyLog recomposes the tab, so added and deleted meals show.
    val meals = viewModel.store.meals(todayKey)
    
    // This uses plain remember, not rememberSaveable, so the flag survives recomposition but not
    // recreation of the composition; false means the dialog is closed.
    var showAddMeal by remember { mutableStateOf(false) }

    // The checks run from the highest threshold down, and the first match wins. With a goal of
    // 2000 ml, 2100 gives the goal-reached text, 1000 gives the more-than-half text, and 0 gives
    // the nothing-drunk text. A value of 400 matches none of them, so the hint stays empty.
    var waterHint = ""
    if (dailyLog.waterMl >= waterGoalMl) { waterHint = "Tagesziel erreicht!" }
    else if (dailyLog.waterMl >= waterGoalMl / 2) { waterHint = "Mehr als die Hälfte geschafft" }
    else if (dailyLog.waterMl <= 0) { waterHint = "Noch nichts getrunken" }

    Box(modifier = modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))) {
        // The spacedBy gap sits between cards, so when the tip card is absent no empty slot is
        // left.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Text("Ernährung", style = MaterialTheme.typography.displayLarge)

            // The tip card is composed only when todayNutrition is non-null; otherwise the water
            // card follows the title directly.
            todayNutrition?.let { day ->
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    Text("Heutiger Tipp", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.primary)
                    Spacer(Modifier.height(4.dp))
                    Text(day.tip, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(day.lesson, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
            }

            ParkDailyCard(Modifier.fillMaxWidth()) {
                SectionHeader("Wasser", waterHint)
                Spacer(Modifier.height(12.dp))
                // Each amount the bottle view reports goes straight to viewModel.addWater. The new
                // total reaches this screen only through dailyLog.waterMl.
                WaterBottleView(currentMl = dailyLog.waterMl, goalMl = waterGoalMl, onAddWater = { viewModel.addWater(it) })
            }

            ParkDailyCard(Modifier.fillMaxWidth()) {
                SectionHeader(title = "Tagesaufgaben")
                Spacer(Modifier.height(12.dp))
                // The whole row is the toggle target, at least 48 dp tall. Its lambda ignores the
                // requested value and calls markNutritionRead on every tap, whether the box is
                // currently checked or not.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .toggleable(value = dailyLog.nutritionTipRead, role = Role.Checkbox, onValueChange = { viewModel.markNutritionRead() })
                        .heightIn(min = 48.dp)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Tages-Tipp gelesen", style = MaterialTheme.typography.bodyLarge)
                        Text("Sichert dir +5 Punkte", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                    }
                    // onCheckedChange is null, so the checkbox only displays the state and taps
                    // fall through to the toggleable row.
                    Checkbox(checked = dailyLog.nutritionTipRead, onCheckedChange = null)
                }
                HorizontalDivider()
                // This row follows the same pattern as the row above, calling confirmMealTiming on
                // every tap regardless of the current state.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .toggleable(value = dailyLog.mealTimingConfirmed, role = Role.Checkbox, onValueChange = { viewModel.confirmMealTiming() })
                        .heightIn(min = 48.dp)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Mahlzeiten-Timing eingehalten", style = MaterialTheme.typography.bodyLarge)
                        Text("Protein-Timing vor/nach Levodopa (+10 P.)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                    }
                    Checkbox(checked = dailyLog.mealTimingConfirmed, onCheckedChange = null)
                }
            }

            ParkDailyCard(Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Mahlzeiten heute", style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { showAddMeal = true }) { Icon(painterResource(R.drawable.tabler_plus), contentDescription = "Mahlzeit hinzufügen") }
                }
                Spacer(Modifier.height(8.dp))
                if (meals.isEmpty()) {
                    Text("Keine Mahlzeiten eingetragen.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                } else {
                    // Medications are read only when at least one meal exists, and once per
                    // composition rather than once per meal.
                    val medsToday = viewModel.store.medications()
                    // The dose times of every medication flagged isLevodopa are flattened into one
                    // list. With no such medication the list is empty, and it is still passed to
                    // proteinWarning.
                    val levoTimes = medsToday.filter { it.isLevodopa }.flatMap { it.times }
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Sorting compares the time strings, so it follows clock order when every
                        // time uses the same zero-padded layout, for example "08:30" before
                        // "12:00".
                        meals.sortedBy { it.time }.forEach { meal ->
                            val warning = NotificationService.proteinWarning(levoTimes, meal.time)
                            // A warning is computed for every meal, protein-rich or not. The red
                            // border needs both isProteinRich and a non-null warning; otherwise a
                            // zero-width transparent border keeps the same modifier chain for each
                            // row.
                            Column(modifier = Modifier.fillMaxWidth().background(AppTheme.colors.elevatedFill, RoundedCornerShape(14.dp)).border(if (meal.isProteinRich && warning != null) BorderStroke(1.dp, AppTheme.colors.danger.copy(alpha = 0.5f)) else BorderStroke(0.dp, Color.Transparent), RoundedCornerShape(14.dp)).padding(14.dp)) {
                                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(meal.description, style = MaterialTheme.typography.bodyLarge)
                                        Text(meal.time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        if (meal.isProteinRich) MetaChip("Proteinreich", AppTheme.colors.danger)
                                        // Deletion happens immediately by id, with no
                                        // confirmation. The row disappears once the view model
                                        // refreshes.
                                        IconButton(onClick = { viewModel.deleteMeal(meal.id) }) { Icon(painterResource(R.drawable.tabler_trash), contentDescription = "Mahlzeit löschen") }
                                    }
                                }
                                // The spacer and warning text are added only for a non-null
                                // warning, so rows without one keep their compact height.
                                warning?.let { Spacer(Modifier.height(8.dp)); Text(it, style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.danger) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while the flag is true, so closing it drops its remembered draft
    // fields.
    if (showAddMeal) {
        // Save logs the meal first and then closes the dialog. Dismissing only closes it, without
        // writing anything.
        AddMealDialog(onDismiss = { showAddMeal = false }, onSave = { time, desc, isProtein ->
            viewModel.logMeal(time, desc, isProtein)
            showAddMeal = false
        })
    }
}

/**
 * The dialog holds the draft of one meal and hands it to onSave. It never closes itself; the
 * caller decides when to remove it from composition.
 */
@Composable
private fun AddMealDialog(onDismiss: () -> Unit, onSave: (String, String, Boolean) -> Unit) {
    // The drafts start at 12:00, an empty description and not protein-rich each time the dialog
    // enters composition.
    var time by remember { mutableStateOf("12:00") }
    var desc by remember { mutableStateOf("") }
    var isProtein by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(time, desc, isProtein) }, enabled = desc.isNotBlank()) { Text("Speichern") } },
        dismissButton = { AppTextButton("Abbrechen", onDismiss) },
        title = { Text("Mahlzeit eintragen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(value = desc, onValueChange = { desc = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Beschreibung") })
                ParkDailyTimeField(value = time, onValueChange = { time = it }, label = "Uhrzeit")
                Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("Proteinreich (Milch, Fleisch, Ei, Hülsenfrüchte)", Modifier.weight(1f))
                    // The switch only sets the flag stored with the meal. The meal list uses that
                    // flag for the chip and, together with a warning, for the red border.
                    Switch(checked = isProtein, onCheckedChange = { isProtein = it })
                }
            }
        }
    )
}
