/*
 * A Compose screen for doctor-related records: the next appointment, today's symptom entries, open
 * questions for the doctor and free notes. On first composition it reads four lists from vm.store
 * into remembered state and shows each list in its own card inside one scrolling column. Four
 * boolean flags each open an AlertDialog with its own text state. Each save, and each tap that
 * marks a question answered, writes to the store first and then calls reload, which re-reads all
 * four lists so the cards show the change.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.notes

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.DoctorAppointment
import com.example.parkdaily.data.DoctorQuestion
import com.example.parkdaily.data.FreeNote
import com.example.parkdaily.data.SymptomEntry
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun NotesScreen(onBack: () -> Unit, onOpenLearn: () -> Unit = {}, modifier: Modifier = Modifier) {
    val vm = LocalAppViewModel.current
    val c = AppTheme.colors
    // Snapshots are taken only on first composition, because remember has no keys; changes made to
    // the store elsewhere appear only after reload runs or the screen is composed afresh.
    var appts by remember { mutableStateOf(vm.store.appointments()) }
    var questions by remember { mutableStateOf(vm.store.doctorQuestions()) }
    var notes by remember { mutableStateOf(vm.store.freeNotes()) }
    // Symptoms are read for vm.todayKey as it is at read time; reload reads again with whatever
    // todayKey holds then.
    var symptoms by remember { mutableStateOf(vm.store.symptoms(vm.todayKey)) }
    // Each add flag pairs with its own input state below it; the button that opens a dialog clears
    // that input first, so a dismissed draft does not come back.
    var addAppt by remember { mutableStateOf(false) }
    var newApptTitle by remember { mutableStateOf("") }
    var addQuestion by remember { mutableStateOf(false) }
    var newQuestion by remember { mutableStateOf("") }
    var addNote by remember { mutableStateOf(false) }
    var noteTitle by remember { mutableStateOf("") }
    var noteBody by remember { mutableStateOf("") }
    var addSymptom by remember { mutableStateOf(false) }
    var symptomText by remember { mutableStateOf("") }
    // Created once per composition, with a fixed German locale and a day.month.year pattern and a
    // 24-hour clock, independent of the device language.
    val dfFull = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    // Appointments from the last 12 hours still count as upcoming
    val nextAppt = appts.firstOrNull { it.date >= System.currentTimeMillis() - 12 * 60 * 60 * 1000 }

    // reload re-reads all four lists whichever one changed; assigning the state vars triggers
    // recomposition, and nextAppt is then recomputed from the new appts.
    fun reload() {
        appts = vm.store.appointments()
        questions = vm.store.doctorQuestions()
        notes = vm.store.freeNotes()
        symptoms = vm.store.symptoms(vm.todayKey)
    }

    // The Scaffold's inner padding is applied before the gradient and scroll modifiers, so the
    // content and background start below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { AppTextButton("Zurück", onClick = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.canvasTop),
            )
        },
    ) { inner ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(inner)
                .background(Brush.verticalGradient(listOf(c.canvasTop, c.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // ── Nächster Termin ──
            SectionHeader("Nächster Termin", "Arzt / Praxis")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // nextAppt is the first appointment in the store's list order at or after now
                // minus 43,200,000 ms (12 h); it is not necessarily the earliest one unless
                // appointments() returns them sorted.
                if (nextAppt != null) {
                    Text(nextAppt.title, fontWeight = FontWeight.SemiBold)
                    Text(dfFull.format(Date(nextAppt.date)))
                    // Location and kind are optional and are hidden when blank.
                    if (nextAppt.location.isNotBlank()) Text(nextAppt.location)
                    if (nextAppt.kind.isNotBlank()) Text(nextAppt.kind, style = MaterialTheme.typography.labelMedium)
                } else {
                    Text("Kein Termin geplant", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
                Spacer(Modifier.height(10.dp))
                // Clears the title before showing the dialog; the dialog writes into newApptTitle.
                BigButton("Termin hinzufügen", { newApptTitle = ""; addAppt = true }, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY, true)
            }
            // ── Symptom-Tagebuch ──
            SectionHeader("Symptom-Tagebuch", "Heute")
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // An empty list shows a dimmed placeholder instead of bullets.
                if (symptoms.isEmpty()) {
                    Text("Noch keine Einträge heute.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                } else {
                    symptoms.forEach { s ->
                        Text("• " + s.text, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(4.dp))
                    }
                }
                Spacer(Modifier.height(10.dp))
                BigButton("Symptom notieren", { symptomText = ""; addSymptom = true }, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY, true)
            }
            // ── Fragen an den Arzt ──
            SectionHeader("Fragen an den Arzt", "${questions.count { !it.isAnswered }} offen")
            // The header above counts the unanswered questions, and this card lists only those, so
            // the two numbers match.
            ParkDailyCard(Modifier.fillMaxWidth()) {
                questions.filter { !it.isAnswered }.forEach { q ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(q.text, modifier = Modifier.weight(1f))
                        // Marking a question answered saves a copy with isAnswered true and the
                        // current time, through the same saveDoctorQuestion used for new
                        // questions; reload then drops it from the list and lowers the header
                        // count.
                        AppTextButton("✓", onClick = { vm.store.saveDoctorQuestion(q.copy(isAnswered = true, answeredAt = System.currentTimeMillis())); reload() })
                    }
                }
                // none { !isAnswered } is true both for an empty list and for a list where every
                // question is answered, so the placeholder covers both cases.
                if (questions.none { !it.isAnswered }) {
                    Text("Keine offenen Fragen.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
                Spacer(Modifier.height(10.dp))
                BigButton("Frage notieren", { newQuestion = ""; addQuestion = true }, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY, true)
            }
            // ── Freie Notizen ──
            SectionHeader("Freie Notizen", null)
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // Only the first eight notes in store order are shown; a title line appears only
                // when the title is non-null and not blank.
                notes.take(8).forEach { n ->
                    n.title?.takeIf { it.isNotBlank() }?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                    Text(n.text)
                    Spacer(Modifier.height(8.dp))
                }
                // The placeholder shows only when there are no notes at all, not when some exist
                // past the first eight.
                if (notes.isEmpty()) Text("Noch keine Notizen.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                Spacer(Modifier.height(10.dp))
                BigButton("Notiz hinzufügen", { noteTitle = ""; noteBody = ""; addNote = true }, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY, true)
            }
            // Navigation is delegated to onOpenLearn, whose default does nothing.
            BigButton("Parkinson-Wissen (Infokarten)", onOpenLearn, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY)
        }
    }

    // The dialogs come after the Scaffold so they draw over it; each stays open while its flag is
    // true, and every exit path sets the flag false.
    if (addAppt) {
        AlertDialog(
            onDismissRequest = { addAppt = false },
            confirmButton = {
                AppTextButton("Speichern", onClick = {
                    val t = newApptTitle.trim()
                    if (t.isNotEmpty()) {
                        // The user enters only a title: the date is set to now plus 604,800,000 ms
                        // (7 days, which fits in Int arithmetic), kind is fixed to "Neurologe",
                        // and no location is passed.
                        vm.store.saveAppointment(DoctorAppointment(title = t, date = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000, kind = "Neurologe"))
                        // reload runs only after a save; a blank or all-space title just closes
                        // the dialog without writing.
                        reload()
                    }
                    addAppt = false
                })
            },
            dismissButton = { AppTextButton("Abbrechen", onClick = { addAppt = false }) },
            title = { Text("Termin hinzufügen") },
            text = { OutlinedTextField(value = newApptTitle, onValueChange = { newApptTitle = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Titel") }) },
        )
    }
    if (addQuestion) {
        AlertDialog(
            onDismissRequest = { addQuestion = false },
            confirmButton = {
                AppTextButton("Speichern", onClick = {
                    val t = newQuestion.trim()
                    if (t.isNotEmpty()) {
                        // Only the trimmed text is passed, so the other fields take the
                        // DoctorQuestion constructor defaults.
                        vm.store.saveDoctorQuestion(DoctorQuestion(text = t))
                        reload()
                    }
                    addQuestion = false
                })
            },
            dismissButton = { AppTextButton("Abbrechen", onClick = { addQuestion = false }) },
            title = { Text("Frage notieren") },
            text = { OutlinedTextField(value = newQuestion, onValueChange = { newQuestion = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Frage") }) },
        )
    }
    if (addNote) {
        AlertDialog(
            onDismissRequest = { addNote = false },
            confirmButton = {
                AppTextButton("Speichern", onClick = {
                    val body = noteBody.trim()
                    if (body.isNotEmpty()) {
                        // A blank title is stored as null rather than as an empty string, which
                        // the note list then skips.
                        vm.store.saveFreeNote(FreeNote(title = noteTitle.trim().takeIf { it.isNotEmpty() }, text = body))
                        reload()
                    }
                    addNote = false
                })
            },
            dismissButton = { AppTextButton("Abbrechen", onClick = { addNote = false }) },
            title = { Text("Notiz hinzufügen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = noteTitle, onValueChange = { noteTitle = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Titel") })
                    // The body is required, because Save writes nothing when it is blank; the
                    // title field above may stay empty.
                    OutlinedTextField(value = noteBody, onValueChange = { noteBody = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notiz") })
                }
            },
        )
    }
    // Same flow as the other dialogs: trim the input, save only if it is non-empty, reload, then
    // close.
    if (addSymptom) {
        AlertDialog(
            onDismissRequest = { addSymptom = false },
            confirmButton = {
                AppTextButton("Speichern", onClick = {
                    val t = symptomText.trim()
                    if (t.isNotEmpty()) {
                        // The entry is stored under vm.todayKey, the same key the symptom card
                        // reads with, so it shows in today's list after reload; createdAt records
                        // the save time.
                        vm.store.saveSymptom(SymptomEntry(dateKey = vm.todayKey, text = t, createdAt = System.currentTimeMillis()))
                        reload()
                    }
                    addSymptom = false
                })
            },
            dismissButton = { AppTextButton("Abbrechen", onClick = { addSymptom = false }) },
            title = { Text("Symptom notieren") },
            text = { OutlinedTextField(value = symptomText, onValueChange = { symptomText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Symptom") }) },
        )
    }
}
