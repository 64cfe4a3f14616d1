package com.example.parkdaily.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.parkdaily.theme.AppTheme

/**
 * The intro and practice videos of an exercise step. A file name such as "big_2_uebung.mp4" names
 * the raw resource R.raw.big_2_uebung; a name with no such resource shows nothing.
 */
@Composable
fun ExerciseStepVideos(introVideoAsset: String?, practiceVideoAsset: String?) {
    val context = LocalContext.current
    listOf("Einführung" to introVideoAsset, "Übung" to practiceVideoAsset).forEach { (label, file) ->
        val resId = file?.let {
            context.resources.getIdentifier(it.substringBeforeLast('.'), "raw", context.packageName)
        } ?: 0
        if (resId != 0) {
            StepVideo(label, Uri.parse("android.resource://${context.packageName}/$resId"))
        }
    }
}

@Composable
private fun StepVideo(label: String, uri: Uri) {
    var playing by remember(uri) { mutableStateOf(false) }
    val context = LocalContext.current
    val videoView = remember(uri) {
        VideoView(context).apply {
            setVideoURI(uri)
            setOnCompletionListener { playing = false }
        }
    }
    ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
        Text("Video: $label", color = AppTheme.colors.primary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        AndroidView(factory = { videoView }, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Spacer(Modifier.height(8.dp))
        BigButton(
            text = if (playing) "Pause" else "Video abspielen",
            onClick = {
                if (playing) videoView.pause() else videoView.start()
                playing = !playing
            },
            modifier = Modifier.fillMaxWidth(),
            variant = BigButtonVariant.SECONDARY,
            compact = true,
        )
    }
}
