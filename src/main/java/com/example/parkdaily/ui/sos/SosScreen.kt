/*
 * Builds the emergency help screen: it reads the caregiver profile from the shared view model,
 * tries to get a last-known location, and offers call, SMS and share actions whose intents come
 * from EmergencySOSService. On first appearance, a one-time effect plays a warning haptic and, if
 * a contact exists, either reads the location directly or asks for location permission first. The
 * permission callback and the effect both feed the same three latitude/longitude/accuracy state
 * values through readLocation. The SOS message is rebuilt from those values, so once a fix arrives
 * the SMS and share actions carry the coordinates. Without a contact, the screen shows only a
 * prompt to open settings.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.sos

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.EmergencySOSService
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.HapticHelper
import com.example.parkdaily.ui.components.ParkDailyCard

/**
 * Emergency SOS help screen.
 *
 * Lets the user call the caregiver, send the location and a message via SMS, or share
 * the message. The app is not an emergency service line; the screen tells the user to
 * dial 112 in acute danger.
 *
 * The latitude/longitude come from the device's last-known location via
 * `LocationManager`, read when the screen appears.
 */
@Composable
fun SosScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The profile is read on every composition, but the LaunchedEffect below is keyed on Unit. So
    // whether a location is fetched depends on hasContact at the first composition only; a contact
    // added while this screen stays open does not trigger a fetch.
    val vm = LocalAppViewModel.current
    val context = LocalContext.current
    val colors = AppTheme.colors
    val profile = vm.profile
    val hasContact = profile.hasCaregiverContact

    // Null means no fix yet. readLocation sets all three together, and only when it finds a
    // location, so they never hold a mix of old and new readings.
    var latitude by remember { mutableStateOf<Double?>(null) }
    var longitude by remember { mutableStateOf<Double?>(null) }
    var accuracy by remember { mutableStateOf<Float?>(null) }

    // Runtime permission launcher for ACCESS_FINE/COARSE_LOCATION. Launched on
    // appearance when neither permission is granted; if any is granted we read
    // the device's last-known location and surface it to the user.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val granted = results.values.any { it }
        // Either grant is enough: with fine denied and coarse granted, the location is still read.
        // If every permission is denied, the three values stay null and the location card keeps
        // showing the pending/unavailable text.
        if (granted) {
            readLocation(context, onResult = { lat, lng, acc ->
                latitude = lat
                longitude = lng
                accuracy = acc
            })
        }
    }

    // Warning haptic as soon as the screen appears. With a contact set, also
    // fetch a location fix so there is a pin to send.
    LaunchedEffect(Unit) {
        HapticHelper.performWarning(context)
        if (hasContact) {
            // The request is skipped when either fine or coarse access is already granted,
            // matching the any-grant rule in the launcher callback.
            val granted = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) {
                permissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            } else {
                readLocation(context, onResult = { lat, lng, acc ->
                    latitude = lat
                    longitude = lng
                    accuracy = acc
                })
            }
        }
    }

    // A name of only spaces trims to empty and falls back to the generic label. The same label is
    // then used in the call button, for example "Notfallkontakt anrufen".
    val contactName = profile.caregiverName
        ?.trim()
        ?.takeIf { it.isNotEmpty() } ?: "Notfallkontakt"

    // This is keyed on the profile and all three location values, so it is recomputed when a fix
    // arrives. Before that, sosMessage receives nulls for the coordinates.
    val message = remember(profile, latitude, longitude, accuracy) {
        EmergencySOSService.sosMessage(profile, latitude, longitude, accuracy)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hilfe anfordern") },
                navigationIcon = {
                    AppTextButton(text = "Schließen", onClick = onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.canvasTop,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Hilfe anfordern",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Anruf und Standort an deinen Notfallkontakt.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            )

            // This branch replaces every action button, so no call, SMS or share intent can be
            // started without a contact.
            if (!hasContact) {
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Notfallkontakt fehlt",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Hinterlege Name und Telefon in den Einstellungen.",
                    )
                    Spacer(Modifier.height(12.dp))
                    BigButton(
                        text = "Einstellungen öffnen",
                        onClick = onOpenSettings,
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.PRIMARY,
                    )
                }
            } else {
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Kontakt",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = contactName,
                        fontWeight = FontWeight.Bold,
                    )
                    // A missing phone number renders as an empty line rather than hiding the row.
                    Text(
                        text = profile.caregiverPhone ?: "",
                    )
                }

                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Standort",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The delegated state properties are copied into locals so the null checks
                    // below can smart-cast them.
                    val lat = latitude
                    val lng = longitude
                    val acc = accuracy
                    if (lat != null && lng != null) {
                        // String.format uses the default locale, so under a German locale
                        // 52.520008, 13.404954 is shown as "52,52001, 13,40495".
                        Text(
                            text = "%.5f, %.5f".format(lat, lng),
                        )
                        if (acc != null) {
                            // toInt truncates toward zero, so an accuracy of 12.7 m is shown as
                            // ±12 m.
                            Text(
                                text = "Genauigkeit ±${acc.toInt()} m",
                            )
                        }
                    } else {
                        Text(
                            text = "Wird ermittelt… / nicht verfügbar",
                        )
                    }
                }

                // callCaregiverIntent can return null, in which case the tap does nothing and no
                // feedback is shown.
                BigButton(
                    text = "$contactName anrufen",
                    onClick = {
                        val intent = EmergencySOSService.callCaregiverIntent(profile)
                        if (intent != null) {
                            // startActivity is called without a try/catch here.
                            context.startActivity(intent)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.DANGER,
                )

                // This uses the message from the latest composition, so a tap after the fix
                // arrives includes the coordinates.
                BigButton(
                    text = "Standort per SMS senden",
                    onClick = {
                        val intent = EmergencySOSService.smsIntent(profile, message)
                        if (intent != null) {
                            // This is the same null-intent handling as the call button: with no
                            // intent, the tap is silently ignored.
                            context.startActivity(intent)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.PRIMARY,
                )

                // shareIntent returns a non-null intent here, so unlike the other two buttons this
                // one always starts an activity.
                BigButton(
                    text = "Nachricht teilen",
                    onClick = {
                        val intent = EmergencySOSService.shareIntent(context, message)
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.SECONDARY,
                )
            }

            // This disclaimer is outside the contact branch, so it appears both with and without a
            // contact.
            Text(
                text = "SOS ist keine Notruf-App der Leitstelle. Bei akuter Lebensgefahr wähle 112.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            )
        }
    }
}

/** Read the most accurate last-known GPS / network location; reports nothing if none is available. */
@android.annotation.SuppressLint("MissingPermission")
private fun readLocation(
    context: Context,
    onResult: (lat: Double?, lng: Double?, accuracy: Float?) -> Unit,
) {
    // Without a LocationManager, the function returns before calling onResult, leaving the
    // screen's location state untouched.
    val lm = context.getSystemService(LocationManager::class.java) ?: return
    val candidates = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    )
    // The winner is the fix with the smallest accuracy radius. For example, GPS at 25 m beats
    // network at 40 m. If GPS returns null, the network fix is used as is.
    var best: Location? = null
    for (provider in candidates) {
        // Each provider is tried separately, so a failure on GPS still lets the network provider
        // supply a fix.
        try {
            val loc = lm.getLastKnownLocation(provider)
            // Location.accuracy is a radius in meters, so a lower value means a tighter fix. With
            // equal values, the earlier provider (GPS) is kept.
            if (loc != null && (best == null || loc.accuracy < best.accuracy)) best = loc
        } catch (e: Throwable) {
            // SecurityException etc. — skip this provider.
        }
    }
    // When neither provider has a cached fix, no callback happens, and the caller's values remain
    // null or whatever they were before.
    val found = best ?: return
    onResult(found.latitude, found.longitude, found.accuracy)
}
