/*
 * Drives a Quick Settings tile for today's doses. Both updateTile and onClick ask nextPending for
 * the open dose closest to now, building a fresh DataStore each time. The tile shows that dose's
 * medication and time, or an inactive placeholder when nothing is open. A tap marks the dose taken
 * and refreshes the snooze, live activity, widgets and tile. When no dose is open, a tap opens
 * MainActivity on the meds tab instead.
 */
package com.example.parkdaily.widget

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

import com.example.parkdaily.MainActivity
import com.example.parkdaily.R
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.LiveActivityService
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.NotificationService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Quick-Settings-Tile: zeigt die nächste offene Dosis; ein Tipp markiert
 * sie als eingenommen.
 */
class NextDoseTileService : TileService() {

    /**
     * Redraws each time the system starts listening, so the tile matches the current intake list
     * whenever it comes into view.
     */
    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        val store = DataStore(applicationContext)
        val next = nextPending(store)
        if (next == null) {
            // Nichts offen → App auf der Meds-Page öffnen.
            val intent = Intent(applicationContext, MainActivity::class.java)
                .putExtra("tab", "meds")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 the tile launches through an immutable PendingIntent, because the Intent
            // overload is deprecated from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
            return
        }
        // The snooze is cancelled before the dose is marked taken, so no snoozed reminder fires
        // later for a dose that is already done.
        NotificationService.cancelSnooze(applicationContext, next.medicationId, next.originalTime)
        store.markIntakeTaken(next.id, null)
        LiveActivityService.refresh(applicationContext, store)
        Toast.makeText(applicationContext, "Als eingenommen markiert", Toast.LENGTH_SHORT).show()
        // The widget refresh runs in its own Default-dispatcher scope, detached from the service's
        // lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            NextDoseWidget.refreshAll(applicationContext)
        }
        updateTile()
    }

    /**
     * Returns the untaken pending or missed record closest to now in either direction, or null if
     * there is none. At 10:00, a pending 11:00 dose (1 h away) beats a missed 08:00 dose (2 h
     * away).
     */
    private fun nextPending(store: DataStore): DataStore.IntakeRecord? {
        val todayKey = DailyPlanService.todayKey()
        // Today's intakes are scheduled from all medications before the list is read, so a new day
        // has records to choose from.
        store.scheduleIntakes(todayKey, store.medications())
        val now = System.currentTimeMillis()
        return store.intakes(todayKey)
            .filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
            .minByOrNull { kotlin.math.abs(it.scheduledAt - now) }
    }

    private fun updateTile() {
        // While the tile is not bound, qsTile is null and nothing is drawn.
        val tile = qsTile ?: return
        val store = DataStore(applicationContext)
        val next = nextPending(store)
        val med = next?.let { rec -> store.medications().firstOrNull { it.id == rec.medicationId } }
        tile.icon = Icon.createWithResource(applicationContext, R.drawable.tabler_pill_filled)
        if (next == null) {
            tile.label = "ParkDaily"
            tile.subtitle = "Keine offenen Dosen"
            tile.state = Tile.STATE_INACTIVE
        } else {
            // A pending 08:00 dose seen at 09:00 counts as late, because its time has passed even
            // though its status is still pending.
            val late = next.status == MedStatus.missed || next.scheduledAt < System.currentTimeMillis()
            // The time is formatted as 24-hour HH:mm in the device's default time zone.
            val time = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(next.scheduledAt))
            tile.label = med?.name ?: "Medikament"
            tile.subtitle = (if (late) "Überfällig seit " else "") + time + " — antippen"
            // Only overdue doses make the tile active; an upcoming dose shows as inactive, the
            // same state as the no-dose case.
            tile.state = if (late) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
