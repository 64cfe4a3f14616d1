/*
 * Shows a trigger that opens a dialog of patient information about one medication, built from a
 * MedicationEducation that MedicationInfoService looks up from the given catalog id, name, drug
 * class and substance. MedicationInfoButton owns the open flag and the remembered education, and
 * passes that education into MedicationInfoDialog. The dialog always shows the header, the "used
 * for" text and the disclaimer, and skips any other section whose text or list is empty. Its
 * question box trims the input and hands it, together with education.asQAKnowledge(), to
 * MedicationQAEngine.composeOffline, then displays the returned text. InfoSection and BulletList
 * are private layout helpers used only by the dialog.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.example.parkdaily.R
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationEducation
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationQAEngine
import com.example.parkdaily.data.asQAKnowledge
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.main.ParkDailyDialogWrapper

/**
 * Patienten-Info "Was ist das?" zu einem Medikament: Klasse, wofür, Essen & Einnahme,
 * Nebenwirkungen, Warnzeichen und Tipps — plus ein Offline-Fragenbereich.
 *
 * Mit [iconOnly] ein runder Icon-Knopf; sonst ein kompakter
 * Label-Trigger mit Gehirn-Icon.
 */
@Composable
fun MedicationInfoButton(
    catalogId: String? = null,
    name: String? = null,
    drugClass: MedDrugClass? = null,
    substance: String? = null,
    label: String = "Was ist das?",
    iconOnly: Boolean = false
) {
    // The context is only needed to construct MedicationInfoService below.
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so an open dialog closes again if the activity
    // is recreated.
    var showSheet by remember { mutableStateOf(false) }
    // The lookup runs during composition, even if the dialog is never opened, and runs again only
    // when one of the four keys changes; each rerun builds a fresh MedicationInfoService.
    val education = remember(catalogId, name, drugClass, substance) {
        MedicationInfoService(context).education(catalogId, name, drugClass, substance)
    }

    // Both branches set the same showSheet flag and differ only in layout and in which element
    // carries the accessibility label.
    if (iconOnly) {
        // A 36 dp circle with a 12 % primary tint; onClickLabel and Role.Button give screen
        // readers the label, since no visible text is present.
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(AppTheme.colors.primary.copy(alpha = 0.12f))
                .clickable(onClickLabel = label, role = Role.Button) { showSheet = true },
            contentAlignment = Alignment.Center
        ) {
            // The icon carries the label as its content description because it is the only content
            // of the circle.
            Icon(painterResource(R.drawable.tabler_brain), contentDescription = label,
                modifier = Modifier.size(20.dp), tint = AppTheme.colors.primary)
        }
    } else {
        // In the labelled variant the whole row is the tap target, so the icon and text react
        // together.
        Row(
            Modifier.tapTarget(Role.Button, label) { showSheet = true },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The description is null because the Text next to it already announces the label,
            // which avoids reading it twice.
            Icon(painterResource(R.drawable.tabler_brain), contentDescription = null,
                modifier = Modifier.size(14.dp), tint = AppTheme.colors.primary)
            Text(label, color = AppTheme.colors.primary,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
        }
    }

    // The dialog exists only while the flag is true; its dismiss callback clears the flag and
    // removes it from composition.
    if (showSheet) {
        MedicationInfoDialog(education) { showSheet = false }
    }
}

/**
 * question and answer live inside the dialog, so closing and reopening it starts with an empty
 * field and no answer.
 */
@Composable
fun MedicationInfoDialog(education: MedicationEducation, onDismiss: () -> Unit) {
    var question by remember { mutableStateOf("") }
    // Null until the first non-blank question; editing the field afterwards keeps the old answer
    // visible until the next ask.
    var answer by remember { mutableStateOf<MedicationQAEngine.OfflineAnswer?>(null) }

    // Shared by the keyboard Send action and the button, so both paths apply the same blank check.
    fun ask() {
        val q = question.trim()
        // Whitespace-only input such as "   " trims to "" and returns here, leaving any earlier
        // answer unchanged.
        if (q.isEmpty()) return
        // The knowledge object is rebuilt from education on every ask, not cached.
        answer = MedicationQAEngine.composeOffline(q, education.asQAKnowledge())
    }

    ParkDailyDialogWrapper(title = "Medikamenten-Info", onDismiss = onDismiss) {
        // The whole body scrolls, so long side-effect lists and the answer box stay reachable
        // inside the dialog.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Header
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(education.title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Substance text appears only when it is both non-null and non-empty.
                    education.substance?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // The class chip is skipped only when classLabel is null; an empty string
                    // still renders a chip.
                    education.classLabel?.let { MetaChip(it, AppTheme.colors.primary) }
                }
                // When the education is not specific to this medication, a note says the content
                // is general advice for the drug class.
                if (!education.isSpecific) {
                    Text("Allgemeine Hinweise zur Wirkstoffklasse.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.labelSmall)
                }
            }

            // This section has no emptiness check and always renders, even when usedFor is blank.
            InfoSection("Wofür ist das?", R.drawable.tabler_info_circle) {
                Text(education.usedFor,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium)
            }

            // Meal / intake advice
            education.mealAdvice?.takeIf { it.isNotEmpty() }?.let { advice ->
                InfoSection("Essen & Einnahme", R.drawable.tabler_leaf) {
                    // Reached only when mealAdvice is non-null and non-empty.
                    Text(advice,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Each list section is omitted entirely when its list is empty, so there are no empty
            // cards.
            if (education.commonSideEffects.isNotEmpty()) {
                InfoSection("Häufige Nebenwirkungen", R.drawable.tabler_alert_triangle) {
                    BulletList(education.commonSideEffects)
                }
            }

            if (education.watchSymptoms.isNotEmpty()) {
                InfoSection("Darauf achten", R.drawable.tabler_alert_triangle_filled) {
                    BulletList(education.watchSymptoms)
                }
            }

            // Tips reuse the leaf icon of the meal section.
            if (education.tips.isNotEmpty()) {
                InfoSection("Tipps", R.drawable.tabler_leaf) { BulletList(education.tips) }
            }

            // Offline "Frag die KI"
            ParkDailyCard(Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(painterResource(R.drawable.tabler_brain), contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = AppTheme.colors.primary)
                    Text("Frag die KI",
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                }
                Spacer(Modifier.height(6.dp))
                Text("Stelle eine Frage zu Wirkung, Nebenwirkungen, Essen oder Uhrzeit.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(10.dp))
                // The field allows up to three lines but uses the Send IME action, so the keyboard
                // action submits instead of inserting a newline.
                OutlinedTextField(
                    value = question, onValueChange = { question = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Deine Frage …") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { ask() }),
                    singleLine = false,
                    maxLines = 3
                )
                Spacer(Modifier.height(10.dp))
                // The final argument repeats ask()'s trimmed-empty check, keeping the button state
                // in line with what ask() would accept.
                BigButton(
                    "Frage stellen", { ask() },
                    Modifier.fillMaxWidth(),
                    BigButtonVariant.PRIMARY,
                    true,
                    question.trim().isNotEmpty()
                )

                // The result box appears only after at least one successful ask and shows the
                // returned text as is.
                answer?.let { a ->
                    Spacer(Modifier.height(12.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(ParkDailyRadius.M))
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            )
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The heading marks the reply as an offline hint rather than a verified
                        // answer.
                        Text("Offline-Hinweis",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                        Text(a.text, color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // The disclaimer always sits at the very bottom, after the question card.
            Text(education.disclaimer,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.labelSmall)
            // Trailing space so the disclaimer is not flush with the dialog's lower edge when
            // scrolled to the end.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Wraps content in a full-width card under an icon-and-title row; the icon is decorative and has
 * no content description.
 */
@Composable
private fun InfoSection(title: String, iconRes: Int, content: @Composable () -> Unit) {
    ParkDailyCard(Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(painterResource(iconRes), contentDescription = null,
                modifier = Modifier.size(16.dp), tint = AppTheme.colors.primary)
            Text(title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Renders each string as its own row with a bullet glyph; an empty list yields an empty column,
 * which is why the callers check isNotEmpty first.
 */
@Composable
private fun BulletList(items: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Top alignment keeps the bullet level with the first line when an item wraps over several
        // lines.
        items.forEach { item ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("•", color = AppTheme.colors.primary,
                    style = MaterialTheme.typography.bodyMedium)
                Text(item,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
