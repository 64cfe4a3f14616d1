package com.example.parkdaily.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.LiveActivityService
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.NotificationService

class TakeNextDoseAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val dataStore = DataStore(context)
        val todayKey = DailyPlanService.todayKey()
        // The widget hands over the id of the intake it shows, so the tap confirms that one even
        // when another open intake has come nearer since the last render.
        val shownId = parameters[INTAKE_ID]
        val next = dataStore.intakes(todayKey)
            .filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
            .filter { shownId == null || it.id == shownId }
            .minByOrNull { kotlin.math.abs(it.scheduledAt - System.currentTimeMillis()) }
        if (next != null) {
            // The pending snooze is cleared first, keyed by the original time, so no reminder
            // fires for a dose that is already taken.
            NotificationService.cancelSnooze(context, next.medicationId, next.originalTime)
            dataStore.markIntakeTaken(next.id, null)
            LiveActivityService.refresh(context, dataStore)
        }
        // Runs even when nothing was open, so a stale widget still redraws.
        NextDoseWidget.refreshAll(context)
    }

    companion object {
        val INTAKE_ID = ActionParameters.Key<String>("intakeId")
    }
}
