/*
 * Shows a screen that links the app to a clinic, lets the patient decide what the clinic may see,
 * and shows medication plans and messages sent by the doctor. All state lives in remembered
 * variables. The stored identity's shareCode decides the layout: without a code, a name field and
 * a connect button appear; with one, consent switches, plan and message lists, a day-data sync and
 * a disconnect button appear. Network calls run in the screen's coroutine scope and report into
 * one status line. A shared busy flag blocks connecting, saving consent and syncing while one of
 * them runs.
 */
package com.example.parkdaily.ui.clinic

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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.fetchConsent
import com.example.parkdaily.data.fetchDoctorMedPlans
import com.example.parkdaily.data.fetchDoctorMessages
import com.example.parkdaily.data.snapshotAsClinicPayload
import com.example.parkdaily.data.updateConsent
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import kotlinx.coroutines.launch

/**
 * Praxis verbinden + Freigaben + Nachrichten vom Neurologen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClinicShareScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is passed to every ClinicAPI call below, so stored identity, the API base and
    // the network calls all go through it.
    val context = LocalContext.current
    val vm = LocalAppViewModel.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()

    // Read once at first composition, because remember keeps the value; later changes to the
    // stored identity show up only after refreshIdentity assigns it again.
    var identity by remember { mutableStateOf(ClinicAPI.getClinicIdentity(context)) }
    var displayName by remember {
        // Prefills the name field with the stored identity's name, else the profile's patient
        // first name, else an empty string, which connect turns into null.
        mutableStateOf(identity.displayName ?: vm.profile.patientFirstName.orEmpty())
    }
    // Read only by the connect call, so edits to this field change nothing once a share code
    // exists.
    var apiBase by remember { mutableStateOf(ClinicAPI.getClinicApiBase(context)) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Starts at DEFAULT until a fetch succeeds; the switches edit only this local copy, and
    // nothing reaches the server until "Freigaben speichern" is pressed.
    var consent by remember { mutableStateOf(ClinicAPI.ConsentFlags.DEFAULT) }
    var messages by remember { mutableStateOf<List<ClinicAPI.DoctorMessage>>(emptyList()) }
    var medPlans by remember { mutableStateOf<List<ClinicAPI.DoctorMedPlan>>(emptyList()) }
    // A non-null plan opens the full-screen import dialog at the end of the screen; setting it
    // back to null closes the dialog.
    var importPlan by remember { mutableStateOf<ClinicAPI.DoctorMedPlan?>(null) }

    // Called after connect and after disconnect, so the new shareCode drives both the layout and
    // the LaunchedEffect key.
    fun refreshIdentity() {
        identity = ClinicAPI.getClinicIdentity(context)
    }

    // Each fetch is independent; a failed one keeps the previous value.
    fun loadRemote() {
        // Nothing is fetched while not connected; the three fetches then run one after another in
        // a single coroutine, in the order consent, messages, plans.
        if (!ClinicAPI.isConnected(context)) return
        scope.launch {
            runCatching { consent = ClinicAPI.fetchConsent(context) }
            runCatching { messages = ClinicAPI.fetchDoctorMessages(context) }
            runCatching { medPlans = ClinicAPI.fetchDoctorMedPlans(context) }
        }
    }

    // Keyed on shareCode, so it runs at first composition and again whenever the code changes.
    // After a successful connect this runs in addition to the direct loadRemote call in onSuccess.
    // After a disconnect the code is blank and nothing loads.
    LaunchedEffect(identity.shareCode) {
        if (!identity.shareCode.isNullOrBlank()) {
            loadRemote()
        }
    }

    // In the modifier chain, the gradient is drawn after the Scaffold padding so it stays clear of
    // the top bar. Scrolling comes before the inner 16dp padding, so that padding scrolls with the
    // content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Praxis verbinden") },
                navigationIcon = { AppTextButton("Zurück", onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.canvasTop,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "Optional: Verbinde die App mit deiner Praxis. Daten werden nur nach Freigabe und mit Code geteilt.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            )

            SectionHeader("Status", null)
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // Connection is judged only by a non-blank shareCode; the name line appears only
                // when the stored identity has a display name.
                if (!identity.shareCode.isNullOrBlank()) {
                    Text("Verbunden", color = colors.success, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("Freigabe-Code: ${identity.shareCode}", fontWeight = FontWeight.SemiBold)
                    identity.displayName?.let { Text("Name: $it") }
                } else {
                    Text("Nicht verbunden", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
            }

            // The same non-blank shareCode check chooses between the connect form and the
            // connected sections.
            if (identity.shareCode.isNullOrBlank()) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Dein Name (optional)") },
                )
                // Double guard: the button is disabled while busy, and the early return ignores a
                // click that still comes in. Status is cleared so an old message does not linger
                // during the attempt.
                BigButton(
                    text = if (busy) "Verbinde…" else "Mit Praxis verbinden",
                    onClick = {
                        if (busy) return@BigButton
                        busy = true
                        status = null
                        scope.launch {
                            // Blank name and API base are passed as null. The result is a Result,
                            // so failures arrive in onFailure as thrown errors turned into text by
                            // errorMessage.
                            val result = ClinicAPI.connectClinic(
                                context,
                                displayName = displayName.ifBlank { null },
                                apiBase = apiBase.ifBlank { null },
                            )
                            // On success the identity is re-read before loading, so the layout
                            // switches to the connected sections. On failure only the status
                            // changes and the form stays.
                            result.fold(
                                onSuccess = { res ->
                                    status = "Verbunden: ${res.shareCode}"
                                    refreshIdentity()
                                    loadRemote()
                                },
                                onFailure = { e -> status = errorMessage(e) },
                            )
                            // Reset after either branch, which re-enables all three busy-guarded
                            // buttons.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.PRIMARY,
                    enabled = !busy,
                )
            } else {
                // Each switch replaces consent with a copy that differs in one field. For example,
                // turning "Wasser" off yields the same flags with shareWater = false.
                SectionHeader("Freigaben", "Was die Praxis sehen darf")
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    ConsentToggle("Score", consent.shareScore) { consent = consent.copy(shareScore = it) }
                    ConsentToggle("Medikamente", consent.shareMeds) { consent = consent.copy(shareMeds = it) }
                    ConsentToggle("Check-in", consent.shareCheckin) { consent = consent.copy(shareCheckin = it) }
                    ConsentToggle("Übungen", consent.shareExercises) { consent = consent.copy(shareExercises = it) }
                    ConsentToggle("Notizen", consent.shareNotes) { consent = consent.copy(shareNotes = it) }
                    ConsentToggle("Wasser", consent.shareWater) { consent = consent.copy(shareWater = it) }
                    ConsentToggle("Streak", consent.shareStreak) { consent = consent.copy(shareStreak = it) }
                    ConsentToggle("Arztfragen", consent.shareQuestions) { consent = consent.copy(shareQuestions = it) }
                    Spacer(Modifier.height(8.dp))
                    BigButton(
                        text = if (busy) "Speichere…" else "Freigaben speichern",
                        onClick = {
                            if (busy) return@BigButton
                            busy = true
                            scope.launch {
                                // runCatching turns any exception from updateConsent into a
                                // failure. The consent value is read when the coroutine runs, i.e.
                                // the switches' state at that moment.
                                val result = runCatching { ClinicAPI.updateConsent(context, consent) }
                                result.fold(
                                    onSuccess = { status = "Freigaben gespeichert." },
                                    onFailure = { e -> status = errorMessage(e) },
                                )
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.SECONDARY,
                        true,
                        enabled = !busy,
                    )
                }

                // The subtitle counts plans. For example, three plans show "3 verfügbar", and an
                // empty list shows "Keine Pläne".
                SectionHeader(
                    "Medplan vom Arzt",
                    if (medPlans.isEmpty()) "Keine Pläne" else "${medPlans.size} verfügbar",
                )
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    if (medPlans.isEmpty()) {
                        Text(
                            "Dein Neurologe kann hier Medikamentenpläne senden.",
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                        )
                    } else {
                        // The medication count shown for each plan is the size of
                        // resolvedPlan().medications, not a field read directly from the plan.
                        medPlans.forEach { plan ->
                            val count = plan.resolvedPlan().medications.size
                            Column(
                                modifier = Modifier.padding(vertical = 8.dp),
                            ) {
                                // A blank title falls back to "Medikamentenplan"; createdAt is
                                // shown as the raw string, and only when it is not blank.
                                Text(plan.title.ifBlank { "Medikamentenplan" }, fontWeight = FontWeight.SemiBold)
                                if (plan.createdAt.isNotBlank()) {
                                    Text(
                                        plan.createdAt,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                                    )
                                }
                                Text("$count Medikamente", color = colors.primary)
                                Spacer(Modifier.height(6.dp))
                                // Only selects the plan; the review and the import itself happen
                                // in the dialog opened by importPlan.
                                BigButton(
                                    text = "Prüfen & übernehmen",
                                    onClick = { importPlan = plan },
                                    modifier = Modifier.fillMaxWidth(),
                                    variant = BigButtonVariant.SECONDARY,
                                    true,
                                )
                            }
                            HorizontalDivider()
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Reloads consent and messages as well as plans, because loadRemote always
                    // runs all three fetches. Switches that were changed but not saved are
                    // overwritten if the consent fetch succeeds.
                    BigButton(
                        text = "Pläne aktualisieren",
                        onClick = { loadRemote() },
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.SECONDARY,
                        true,
                    )
                }

                // Counts unread messages across the whole list, while only the first ten are
                // shown. For example, 15 messages with 12 unread give "12 ungelesen" with ten rows
                // listed.
                val unread = messages.count { it.isUnread }
                SectionHeader("Nachrichten vom Arzt", "$unread ungelesen")
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    if (messages.isEmpty()) {
                        Text("Keine Nachrichten.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f))
                    } else {
                        // take(10) keeps list order, so which ten appear depends on the order the
                        // fetch returned.
                        messages.take(10).forEach { msg ->
                            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                                // A null clinic name falls back to "Praxis"; unread messages get
                                // the primary color, and the mark-as-read button appears only for
                                // them.
                                Text(
                                    msg.clinicName ?: "Praxis",
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (msg.isUnread) colors.primary else MaterialTheme.colorScheme.onBackground,
                                )
                                Text(msg.body)
                                if (msg.isUnread) {
                                    AppTextButton("Als gelesen", {
                                        scope.launch {
                                            // The local list is updated only after markMessageRead
                                            // succeeds, without a re-fetch. Only the matching id is
                                            // copied with isUnread = false, and every other
                                            // message is kept as is. A failure is shown instead.
                                            ClinicAPI.markMessageRead(context, msg.id).fold(
                                                onSuccess = { messages = messages.map { if (it.id == msg.id) it.copy(isUnread = false) else it } },
                                                onFailure = { e -> status = errorMessage(e) },
                                            )
                                        }
                                    })
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    BigButton(
                        text = "Aktualisieren",
                        onClick = { loadRemote() },
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.SECONDARY,
                        true,
                    )
                }

                // Clears the status and sets busy, then sends a snapshot built from the view model
                // at send time; the success text says the data is readable only with the code.
                BigButton(
                    text = if (busy) "Sende…" else "Tagesdaten jetzt senden",
                    onClick = {
                        if (busy) return@BigButton
                        busy = true
                        status = null
                        scope.launch {
                            // The snapshot is taken inside the coroutine, so it reflects the view
                            // model's state at the moment of sending, not at composition.
                            val payload = vm.snapshotAsClinicPayload()
                            val result = ClinicAPI.syncPatientDay(context, payload)
                            result.fold(
                                onSuccess = {
                                    status = "Gesendet (nur mit Code lesbar)."
                                },
                                onFailure = { e -> status = errorMessage(e) },
                            )
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.PRIMARY,
                    enabled = !busy,
                )

                // Runs synchronously and ignores busy. Messages, medPlans and consent are reset, so
                // nothing of this clinic is shown or sent after connecting to another one.
                BigButton(
                    text = "Verbindung trennen",
                    onClick = {
                        ClinicAPI.clearClinicIdentity(context)
                        refreshIdentity()
                        messages = emptyList()
                        medPlans = emptyList()
                        consent = ClinicAPI.ConsentFlags.DEFAULT
                        status = "Verbindung entfernt."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.DANGER,
                )
            }

            // Shown in both states, but its value is used only by the connect call; editing it
            // after connecting changes nothing on this screen.
            OutlinedTextField(
                value = apiBase,
                onValueChange = { apiBase = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API-URL (für Tests)") },
                supportingText = { Text("Standard: Produktion. Emulator: http://10.0.2.2:8787") },
            )

            // The color follows the text: a case-insensitive "fehl" makes it danger, anything else
            // success. For example, "Verbindung fehlgeschlagen: …" is red, and "Freigaben
            // gespeichert." is green.
            status?.let {
                Text(it, color = if (it.contains("fehl", ignoreCase = true)) colors.danger else colors.success)
            }

            Text(
                text = "ParkDaily ist kein Medizinprodukt. Freigaben steuerst du selbst; Standard bleiben lokale Daten auf dem Gerät.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            )
        }
    }

    // usePlatformDefaultWidth = false together with the Surface filling the size makes the dialog
    // full-screen. onFinished only writes the status, for example "Import: 3 neu, 1 übersprungen"
    // for added 3 and skipped 1. Only onDismiss or a dismiss request clears importPlan.
    importPlan?.let { plan ->
        Dialog(
            onDismissRequest = { importPlan = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize()) {
                DoctorMedPlanImportScreen(
                    plan = plan,
                    onFinished = { r -> status = "Import: ${r.added} neu, ${r.skipped} übersprungen" },
                    onDismiss = { importPlan = null },
                )
            }
        }
    }
}

/**
 * Stateless: the switch shows the checked value passed in and hands the new value to onChange. The
 * caller must store that value, or the switch flips back.
 */
@Composable
private fun ConsentToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // SpaceBetween puts the label at the start and the switch at the end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The server's or the client's error text; a network failure says that the connection failed. */
private fun errorMessage(e: Throwable): String =
    if (e is ClinicAPI.ClinicAPIError) e.message.orEmpty() else "Verbindung fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}"
