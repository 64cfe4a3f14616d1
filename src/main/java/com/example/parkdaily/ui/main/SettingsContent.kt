/*
 * Builds the settings screen as one scrolling column of cards that read from and write to the
 * shared view model. The contact fields and water goal are local copies. They are keyed on
 * vm.restoreCount, so a restore resets them to the restored data. The contact is written only when
 * its save button is pressed, while the water goal and both accessibility switches take effect on
 * every tap. Backup and restore go through system document pickers, whose callbacks run
 * backupExport or readBackupFile on the IO dispatcher. SettingSwitch draws each accessibility row
 * as one tappable switch.
 */
package com.example.parkdaily.ui.main

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.LocalAccessibilityState
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import com.example.parkdaily.ui.components.tapTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings: the caregiver contact (SOS, reminder escalation), the water goal, large text and
 * large controls, backup and restore through the system's document picker, and the privacy page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsContent(onBack: () -> Unit, modifier: Modifier = Modifier, onOpenPrivacy: () -> Unit) {
    val vm = LocalAppViewModel.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val access = LocalAccessibilityState.current
    val c = AppTheme.colors
    // Read again after each successful restore.
    val profile = remember(vm.restoreCount) { vm.profile }
    // Each field shares the restoreCount key. A restore therefore discards any text typed but not
    // yet saved and shows the restored values instead.
    var name by remember(vm.restoreCount) { mutableStateOf(profile.caregiverName.orEmpty()) }
    var phone by remember(vm.restoreCount) { mutableStateOf(profile.caregiverPhone.orEmpty()) }
    // The goal comes from the store rather than the profile. It is written back there by
    // changeWaterGoal.
    var waterGoal by remember(vm.restoreCount) { mutableIntStateOf(vm.store.waterGoalMl) }

    // The picker's result is the file; reading and writing run off the main thread.
    val createBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { backupExport(context, uri, vm) }
    }
    // The result is null when the picker is cancelled, and nothing is read in that case.
    val openBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { readBackupFile(context, uri, vm) }
    }

    // Clamps to 1000–4000 ml before storing. For example, pressing "+" at 4000 gives 4250, which
    // is stored as 4000, so the value stays in range however often the buttons are tapped.
    // vm.refresh() runs after the store write so it sees the new goal.
    fun changeWaterGoal(ml: Int) {
        waterGoal = ml.coerceIn(1000, 4000)
        vm.store.waterGoalMl = waterGoal
        vm.refresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Einstellungen") },
                navigationIcon = { AppTextButton(text = "Zurück", onClick = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.canvasTop),
            )
        },
    ) { pad ->
        Column(
            modifier
                .fillMaxSize()
                .padding(pad)
                .background(Brush.verticalGradient(listOf(c.canvasTop, c.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionHeader("Notfallkontakt", subtitle = "SOS")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name der Bezugsperson") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text("Telefonnummer") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Copies vm.profile as it is at tap time, not the remembered snapshot, so other
                // profile fields changed since this screen was composed are kept. Trimmed blank
                // input becomes null. The toast appears on every tap.
                BigButton(
                    text = "Kontakt speichern",
                    onClick = {
                        vm.saveProfile(
                            vm.profile.copy(
                                caregiverName = name.trim().ifEmpty { null },
                                caregiverPhone = phone.trim().ifEmpty { null },
                            ),
                        )
                        Toast.makeText(context, "Notfallkontakt gespeichert", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }

            SectionHeader("Wasser", subtitle = "Tagesziel")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Steps of 250 ml. From 1000, "−" gives 750, which changeWaterGoal clamps back
                    // to 1000.
                    BigButton(text = "−", onClick = { changeWaterGoal(waterGoal - 250) }, variant = BigButtonVariant.SECONDARY, compact = true)
                    Text("$waterGoal ml", style = MaterialTheme.typography.titleLarge)
                    BigButton(text = "+", onClick = { changeWaterGoal(waterGoal + 250) }, variant = BigButtonVariant.SECONDARY, compact = true)
                }
            }

            SectionHeader("Bedienung")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // These switches write straight into the shared accessibility state. There is no
                // separate save step, so the change applies at once.
                SettingSwitch("Große Schrift", access.largeText) { access.largeText = it }
                SettingSwitch("Große Bedienelemente", access.largeControls) { access.largeControls = it }
            }

            SectionHeader("Datensicherung")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                Text(
                    "Sichert alle Einträge in eine Datei, die du selbst aufbewahrst. Beim Wiederherstellen werden die Daten auf diesem Gerät ersetzt.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The suggested file name carries vm.todayKey. The user can still rename it in the
                // picker.
                BigButton(
                    text = "Sicherung speichern",
                    onClick = { createBackup.launch("parkdaily-sicherung-${vm.todayKey}.json") },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
                BigButton(
                    text = "Sicherung wiederherstellen",
                    onClick = { openBackup.launch(arrayOf("*/*")) },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }

            AppTextButton(text = "Datenschutz & Rechtliches", onClick = onOpenPrivacy)
        }
    }
}

/** A whole-row switch; its touch target follows the large-controls setting. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the click target. It reports the inverted value, so a tap on the label
    // toggles just like a tap on the switch.
    Row(
        Modifier
            .fillMaxWidth()
            .tapTarget(role = Role.Switch, onClickLabel = label, onClick = { onChange(!checked) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With a null onCheckedChange the switch only displays state and takes no clicks of its
        // own. This leaves the row as the single target for touch and accessibility services.
        Switch(checked = checked, onCheckedChange = null)
    }
}
