/*
 * Starts free-form speech recognition in German with a spoken-word prompt, through a launcher the
 * caller owns. The recognised text is delivered to that launcher's result callback, not handled
 * here.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/** Startet die Spracherkennung; ohne Erkennungs-App erscheint ein Hinweis statt eines Absturzes. */
fun launchVoiceIntakeLog(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Sag \u201eeingenommen\u201c oder \u201eOFF-Phase\u201c")
    }
    // Any exception from launch, such as no activity being able to handle the recognition intent,
    // is caught and turned into a short toast.
    runCatching { launcher.launch(intent) }
        .onFailure { Toast.makeText(context, "Spracherkennung nicht verf\u00fcgbar", Toast.LENGTH_SHORT).show() }
}
