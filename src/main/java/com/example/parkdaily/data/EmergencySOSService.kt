package com.example.parkdaily.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * Builds an emergency "SOS" for the caregiver: a dial intent, an SMS composer pre-filled with
 * the caregiver's number, a message and the current location (Google Maps link), or a share sheet.
 */
object EmergencySOSService {

    /** Normalises a phone number to dialable digits, keeping a leading "+"; null if it can't be dialled. */
    fun phoneDigits(raw: String?): String? {
        val digits = raw?.filter { it.isDigit() }?.takeIf { it.length >= 6 } ?: return null
        return if (raw.trimStart().startsWith("+")) "+$digits" else digits
    }

    /** ACTION_DIAL intent for the caregiver, or null without a valid number. */
    fun callCaregiverIntent(profile: UserProfile): Intent? {
        // Every non-digit but a leading "+" is dropped, so "+49 30 1234" dials "+49301234"; fewer
        // than six digits means no intent.
        val n = phoneDigits(profile.caregiverPhone) ?: return null
        return Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))
    }

    /** Google-Maps link for the approximate location. */
    fun mapsUrl(lat: Double, lon: Double): String =
        "https://maps.google.com/?q=%.5f,%.5f".format(Locale.US, lat, lon)

    /**
     * Composes the SOS text. Mentions the approximate location.
     * If [lat]/[lon] are null, signals location was unavailable.
     */
    fun sosMessage(profile: UserProfile, lat: Double?, lon: Double?, accuracyMeters: Float?): String {
        // A null or blank caregiver name falls back to the plain "Hallo, " greeting.
        val who = profile.caregiverName?.trim().orEmpty()
        val greet = if (who.isEmpty()) "Hallo, " else "Hallo $who, "
        return buildString {
            append(greet)
            append("ich brauche Hilfe (ParkDaily SOS).")
            if (lat != null && lon != null) {
                append(" Mein ungefährer Standort: ")
                append(mapsUrl(lat, lon))
                // Accuracy shows only when above 0 and below 5000 m; toInt truncates, so 12.7
                // reads "±12 m".
                if (accuracyMeters != null && accuracyMeters > 0f && accuracyMeters < 5000f) {
                    append(" (±${accuracyMeters.toInt()} m)")
                }
            } else {
                // Without both coordinates, the message asks for a callback instead.
                append(" Standort konnte nicht ermittelt werden – bitte zurückrufen.")
            }
            append(" Bitte melde dich.")
        }
    }

    /**
     * SENDTO intent pre-filled with the caregiver number and message body.
     * Returns null if no valid caregiver phone is set.
     */
    fun smsIntent(profile: UserProfile, body: String): Intent? {
        // The same digit rule as the dial intent applies, so SMS also needs a valid number.
        val number = phoneDigits(profile.caregiverPhone) ?: return null
        return Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).apply {
            putExtra("sms_body", body)
        }
    }

    /** Generic share-sheet chooser for the SOS text. */
    fun shareIntent(context: Context, body: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            // The MIME type lets the chooser list text-sharing apps.
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }.let { Intent.createChooser(it, "SOS teilen") }
}
