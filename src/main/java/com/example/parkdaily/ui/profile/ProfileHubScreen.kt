/*
 * Renders the profile hub: a card for picking, showing and removing a profile picture, a button
 * that shares today's summary as plain text, and a list of rows that lead to other features. A
 * picked image is read from the content resolver, size-checked and handed to vm.store. A counter
 * is then bumped so the remembered, downsampled avatar bitmap is decoded again. Rows either call a
 * caller-supplied callback or set vm.selectedTab and then call onDismiss. The three open*OnAppear
 * flags forward straight to the matching callback when the screen enters composition.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.profile

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.R
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.ExportService
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyRadius

/**
 * Navigation is left entirely to the caller's callbacks; the three open*OnAppear flags let a
 * caller jump straight into a sub-screen, and when several are true only the first in the order
 * notes, progress, settings is used.
 */
@Composable
fun ProfileHubScreen(
    onDismiss: () -> Unit,
    onOpenNotes: () -> Unit,
    onOpenProgress: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenClinic: () -> Unit,
    openNotesOnAppear: Boolean = false,
    openProgressOnAppear: Boolean = false,
    openSettingsOnAppear: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val vm = LocalAppViewModel.current
    val context = LocalContext.current
    val c = AppTheme.colors
    // Remembered without keys, so the clinic identity is read once while this screen stays
    // composed; a share code set elsewhere in that time does not change the clinic row's subtitle
    // until the screen re-enters composition.
    val clinicCode = remember {
        ClinicAPI.getClinicIdentity(context).shareCode
    }
    // Its only role is as a remember key for avatarBmp; bumping it forces a fresh decode after a
    // save or removal, even when the stored file name stays the same.
    var imageTick by remember { mutableIntStateOf(0) }
    // A non-null value shows the error dialog further down; setting it back to null closes that
    // dialog.
    var imageError by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }

    // The picker delivers a null uri when the user backs out, and in that case nothing happens.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            runCatching {
                // If openInputStream returns null, use is skipped, so nothing is saved, the tick
                // is not bumped and no error is shown.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val bytes = stream.readBytes()
                    // The check runs on the fully read array: 2,500,000 bytes pass, 2,500,001
                    // throw, and runCatching routes the message into imageError.
                    if (bytes.size > 2_500_000) error("Bild zu groß")
                    vm.store.saveProfileImage(bytes)
                    // Bumped only after saveProfileImage returns, so a throwing save leaves the
                    // avatar as it was and shows the error dialog instead.
                    imageTick++
                }
            }.onFailure { imageError = it.message ?: "Profilbild konnte nicht gespeichert werden" }
        }
    }

    // Keyed on the three flags, so it runs on entering composition and again whenever any flag
    // changes; with progress and settings both true, only onOpenProgress is called.
    LaunchedEffect(openNotesOnAppear, openProgressOnAppear, openSettingsOnAppear) {
        when {
            openNotesOnAppear -> onOpenNotes()
            openProgressOnAppear -> onOpenProgress()
            openSettingsOnAppear -> onOpenSettings()
        }
    }

    // Recomputed only when score, intakes or dailyLog change, even though the text is built from
    // store and dayPlans; between such changes the share button sends the cached text.
    val summary = remember(vm.score, vm.intakes, vm.dailyLog) {
        ExportService.buildTodaySummary(vm.store, vm.dayPlans)
    }

    // Yields null when there is no file, when decoding throws, or when decodeFile returns null;
    // the UI then shows the placeholder icon and hides the remove button.
    val avatarBmp = remember(imageTick, vm.profile.profileImageFileName) {
        vm.store.profileImageFile()?.let { file ->
            runCatching {
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // measuring a large photo stays cheap.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                // Halve the sample size until both sides fit within 320 px
                var sample = 1
                // Each pass doubles the sample. For a 1200×900 image: at sample 1 the 1200 side is
                // above 320, at 2 the 600 side still is, and at 4 both sides (300×225) fit. A
                // failed bounds decode leaves both sides at -1, so the sample stays 1.
                while (opts.outHeight / sample > 320 || opts.outWidth / sample > 320) sample *= 2
                // The second decode loads pixels at the chosen power-of-two sample, giving a
                // bitmap at or under about 320 px per side for the 82 dp circle.
                BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                    inSampleSize = sample
                })?.asImageBitmap()
            }.getOrNull()
        }
    }

    // Rebuilt on every recomposition. Notes, progress, settings and clinic pass the caller's
    // callback; exercises, nutrition and learn switch the bottom tab and close the hub. The clinic
    // subtitle shows the share code when one exists.
    val rows = listOf(
        HubRow("notes", R.drawable.tabler_pencil, "Notizen",
            "Arzttermine, Fragen, Symptom-Check, Arztbericht", onOpenNotes),
        HubRow("progress", R.drawable.tabler_chart_line, "Fortschritt",
            "Score, Streak, Tageswirkung", onOpenProgress),
        HubRow("exercises", R.drawable.tabler_barbell, "Übungen",
            "Tagesplan, BIG & Balance") {
            // The tab is set before onDismiss is called, so the selection is already in the view
            // model when the hub closes.
            vm.selectedTab = AppTab.EXERCISES
            onDismiss()
        },
        HubRow("nutrition", R.drawable.tabler_leaf, "Ernährung",
            "Tipp, Wasser, Mahlzeiten") {
            vm.selectedTab = AppTab.NUTRITION
            onDismiss()
        },
        HubRow("learn", R.drawable.tabler_info_circle, "Wissen",
            "Learn-Karten (auch Tab „i“)") {
            vm.selectedTab = AppTab.LEARN
            onDismiss()
        },
        HubRow("settings", R.drawable.tabler_settings, "Einstellungen",
            "Notfallkontakt (SOS), Wasser, Schriftgröße", onOpenSettings),
        HubRow("clinic", R.drawable.tabler_share_2, "Praxis / Neurologe",
            if (clinicCode != null) "Verbunden · Code $clinicCode"
            else "Freigaben, Code, Medplan vom Arzt", onOpenClinic),
    )

    // Scaffold padding is applied before the gradient, so the background starts below the top bar.
    // The inner 16 dp padding comes after verticalScroll, so it scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mehr Funktionen") },
                actions = {
                    AppTextButton("Fertig", onClick = onDismiss)
                },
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
            Text(
                "PROFIL",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ParkDailyRadius.L))
                    .background(c.cardFill)
                    .border(1.dp, c.hairline, RoundedCornerShape(ParkDailyRadius.L))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder circle has the same 82 dp size as the image, so the card layout
                // does not shift when a picture is added or removed.
                if (avatarBmp != null) {
                    Image(
                        bitmap = avatarBmp,
                        contentDescription = "Profilbild",
                        modifier = Modifier
                            .size(82.dp)
                            .clip(CircleShape)
                            .border(1.dp, c.hairline, CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        Modifier
                            .size(82.dp)
                            .clip(CircleShape)
                            .background(c.primary.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(R.drawable.tabler_user),
                            contentDescription = null,
                            tint = c.primary,
                            modifier = Modifier.size(34.dp),
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Dein Profilbild", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Wird nur auf diesem Gerät gespeichert.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        BigButton(
                            "Bild auswählen",
                            onClick = {
                                pickImage.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            variant = BigButtonVariant.SECONDARY,
                            compact = true,
                        )
                        // Tied to the decoded bitmap rather than the file, so a stored file that
                        // fails to decode offers no remove button.
                        if (avatarBmp != null) {
                            AppTextButton("Entfernen", onClick = { confirmRemove = true }, danger = true)
                        }
                    }
                }
            }

            // Confirming removes the stored image and bumps the tick so avatarBmp is evaluated
            // again; dismissing or cancelling only closes the dialog.
            if (confirmRemove) {
                AlertDialog(
                    onDismissRequest = { confirmRemove = false },
                    title = { Text("Profilbild entfernen?") },
                    confirmButton = {
                        AppTextButton("Entfernen", onClick = {
                            vm.store.removeProfileImage()
                            imageTick++
                            confirmRemove = false
                        })
                    },
                    dismissButton = { AppTextButton("Abbrechen", onClick = { confirmRemove = false }) },
                )
            }

            // Shows the caught exception's message, or the fallback text when the message is null;
            // both OK and an outside tap clear imageError.
            imageError?.let { message ->
                AlertDialog(
                    onDismissRequest = { imageError = null },
                    title = { Text("Bild nicht übernommen") },
                    text = { Text(message) },
                    confirmButton = { AppTextButton("OK", onClick = { imageError = null }) },
                )
            }

            // Passes the remembered summary string as it is at click time; no new summary is built
            // here.
            BigButton(
                "Tagesüberblick teilen",
                { shareSummary(context, summary) },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
            )
            Text(
                "Für Angehörige — Score, Meds, Übungen",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            )
            Text(
                "Notizen und Fortschritt liegen hier im Profil. Unten: Heute, Medikamente, Wissen (i), Übungen, Ernährung.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ParkDailyRadius.L))
                    .background(c.cardFill)
                    .border(1.dp, c.hairline, RoundedCornerShape(ParkDailyRadius.L)),
            ) {
                // Dividers go only between rows, so seven rows get six dividers. The 76 dp start
                // inset equals 14 dp padding, 48 dp icon box and 14 dp spacing, which lines each
                // divider up with the title text.
                rows.forEachIndexed { i, row ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = row.action)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(ParkDailyRadius.M))
                                .background(c.primary.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painterResource(row.iconRes),
                                contentDescription = null,
                                tint = c.primary,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text(row.title, fontWeight = FontWeight.SemiBold)
                            Text(
                                row.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                            )
                        }
                        Text("›", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f))
                    }
                    if (i < rows.lastIndex) {
                        HorizontalDivider(Modifier.padding(start = 76.dp))
                    }
                }
            }
        }
    }
}

/**
 * Wraps a plain-text ACTION_SEND intent in a chooser, so the user picks the receiving app each
 * time instead of a stored default being used.
 */
private fun shareSummary(context: Context, summary: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, summary)
    }
    context.startActivity(Intent.createChooser(send, "Tagesüberblick teilen"))
}
