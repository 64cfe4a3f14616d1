/*
 * Tests the reminder features through the entry points the system uses. Alarms are inspected in
 * the shadow AlarmManager and fired by sending their PendingIntents; notifications are read from
 * the shadow NotificationManager. The boot broadcast, the ongoing notification, the Glance widget,
 * bound through the shadow AppWidgetManager, and the quick-settings tile service are each started
 * here as the platform would. Most steps are followed by running the main looper, where broadcasts
 * and receivers run, before the store or the notifications are checked.
 */
package com.example.parkdaily.widget

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.R
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.LiveActivityService
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.NotificationService
import com.example.parkdaily.data.UserProfile
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reminders, the ongoing reminder, the widget and the tile, each from the entry point the system calls. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * JUnit creates a new instance for each test, so these fields belong to that test's
     * application.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = DataStore(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val today = DailyPlanService.todayKey()

    /**
     * A Levodopa medication with a fixed dose; catalogId and name let a test turn it into another
     * catalog product.
     */
    private fun med(times: List<String>, catalogId: String? = null, name: String = "Madopar") =
        MedicationItem(name = name, dose = "125 mg", times = times, isLevodopa = true, catalogId = catalogId, drugClass = MedDrugClass.levodopa)

    /**
     * Runs the tasks queued on the main looper, which is where sent broadcasts reach their
     * receivers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Polls for at most ten seconds of real time, then asserts, so a timeout fails with the
     * condition still false.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // idleFor also moves the clock that Glance's frames wait on.
        while (!condition() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertTrue(condition())
    }

    /** Fires the daily alarm of [time] as AlarmManager would and returns the reminder it posts. */
    private fun fireReminder(time: String): Notification {
        // Finds the alarm by the originalTime extra of its PendingIntent; first() fails when no
        // alarm exists for that time.
        val alarm = alarms.scheduledAlarms.first { shadowOf(it.operation!!).savedIntent.getStringExtra("originalTime") == time }
        alarm.operation!!.send()
        idle()
        // single() fails if two reminders are shown. Firing the same time again therefore has to
        // replace the earlier notification, which the patch test depends on.
        return notifications.allNotifications.single { it.channelId == NotificationService.CHANNEL_ID }
    }

    /**
     * Returns null when the notification has no action with that title.
     */
    private fun Notification.action(title: String) = actions?.firstOrNull { it.title == title }

    @Test fun savedMedicationIsRemindedAndTakenFromTheNotification() {
        val vm = AppViewModel(context)
        val m = med(listOf("08:00", "20:00"))
        vm.saveMedication(m)
        // Saving through the view model arms one repeating alarm per dose time.
        waitUntil { alarms.scheduledAlarms.size == 2 }
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.first().interval)

        val reminder = fireReminder("08:00")
        assertEquals("Medikament einnehmen", reminder.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(reminder.action("In 10 Min. erinnern"))
        // Tapping the notification opens MainActivity on the meds tab.
        val open = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("meds", open.getStringExtra("tab"))

        // The take action records takenAt for the 08:00 intake and clears the reminder.
        reminder.action("Eingenommen")!!.actionIntent.send()
        idle()
        val record = store.intakes(today).single { it.originalTime == "08:00" }
        assertNotNull(record.takenAt)
        assertTrue(notifications.allNotifications.none { it.channelId == NotificationService.CHANNEL_ID })
    }

    @Test fun snoozeRearmsTheReminderTenMinutesLater() {
        val m = med(listOf("08:00"))
        store.saveMedication(m)
        NotificationService.reschedule(context, listOf(m))
        val before = System.currentTimeMillis()
        fireReminder("08:00").action("In 10 Min. erinnern")!!.actionIntent.send()
        idle()
        // The snooze is the only alarm that does not repeat, and it fires 600,000 ms, ten minutes,
        // after the tap.
        val snooze = alarms.scheduledAlarms.single { it.interval == 0L }
        assertTrue(snooze.triggerAtTime in before + 600_000..System.currentTimeMillis() + 600_000)
        // Snoozing keeps the intake pending and moves its scheduled time ten minutes ahead.
        assertEquals(MedStatus.pending, store.intakes(today).single().status)
        assertTrue(store.intakes(today).single().scheduledAt >= before + 600_000)
    }

    @Test fun requestCodesKeepEveryAlarmApart() {
        // Both ids give a negative hash sum at 08:00: each still gets its own daily alarm and snooze.
        val meds = listOf(med(listOf("08:00")).copy(id = "med-10"), med(listOf("08:00")).copy(id = "pill-0"))
        NotificationService.reschedule(context, meds)
        assertEquals(2, alarms.scheduledAlarms.size)
        NotificationService.snooze(context, "med-10", "08:00", "Madopar", "125 mg", 10, true, false)
        NotificationService.reschedule(context, meds)
        // Rescheduling the daily alarms keeps the snooze alarm, giving three.
        assertEquals(3, alarms.scheduledAlarms.size)
        NotificationService.cancelSnooze(context, "med-10", "08:00")
        // Cancelling the snooze removes only the snooze and leaves both daily alarms.
        assertEquals(listOf(AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY), alarms.scheduledAlarms.map { it.interval })
    }

    @Test fun patchHasNoTakeActionAndCaregiverIsOfferedOnlyAfterAnHour() {
        // It is about noon in this run's time zone, so today's 08:00 dose is four hours overdue.
        val zone = TimeZone.getDefault()
        // now / 60,000 % 1440 is the number of minutes since UTC midnight, and the offset is 720
        // minus that. At 09:30 UTC, 570 minutes, the offset is +150 minutes, so local time reads
        // 12:00. The offset can be negative.
        TimeZone.setDefault(SimpleTimeZone((720 - (System.currentTimeMillis() / 60_000 % 1440).toInt()) * 60_000, "Noon"))
        // The default time zone is global to the JVM, so finally restores it even if an assertion
        // fails.
        try {
            // A product with the "rotigotin" catalog id; the reminder for it is expected to offer
            // no take action.
            val patch = med(listOf("08:00"), catalogId = "rotigotin", name = "Neupro")
            store.saveMedication(patch)
            NotificationService.reschedule(context, listOf(patch))
            // Yesterday's dose is still open, and today's is overdue, but no caregiver is set yet.
            store.scheduleIntakes(DailyPlanService.todayKey(System.currentTimeMillis() - 86_400_000L), listOf(patch))
            store.scheduleIntakes(DailyPlanService.todayKey(), listOf(patch))
            var reminder = fireReminder("08:00")
            assertNull(reminder.action("Eingenommen"))
            assertNull(reminder.action("Angehörige informieren"))

            // Once a caregiver with a phone number is stored, the overdue reminder offers to
            // notify them.
            store.saveProfile(UserProfile(caregiverName = "Eva", caregiverPhone = "0171 2345678"))
            reminder = fireReminder("08:00")
            val sms = shadowOf(reminder.action("Angehörige informieren")!!.actionIntent).savedIntent
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            // This SMS intent keeps the number as typed, space included, unlike the SOS intents,
            // which strip it to digits.
            assertEquals("smsto:0171 2345678", sms.dataString)

            // Once snoozed, today's dose is due again in ten minutes: no longer an hour overdue, and
            // yesterday's open dose doesn't count.
            store.snoozeIntake(store.intakes(DailyPlanService.todayKey()).single().id, 10)
            assertNull(fireReminder("08:00").action("Angehörige informieren"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun bootRearmsEveryAlarm() {
        store.saveMedication(med(listOf("07:00", "13:00", "19:00")))
        // The boot receiver rearms one alarm per stored dose time.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(3, alarms.scheduledAlarms.size)
    }

    @Test fun ongoingReminderFollowsTheSwitchAndTheOpenDose() {
        // A 00:00 dose is always due by the time the test runs, so the ongoing reminder shows it
        // as overdue.
        val m = med(listOf("00:00"))
        store.saveMedication(m)
        store.scheduleIntakes(today, listOf(m))
        val vm = AppViewModel(context)
        fun ongoing() = notifications.allNotifications.firstOrNull { it.channelId == LiveActivityService.CHANNEL_ID }

        vm.updateOngoingReminder(true)
        waitUntil { ongoing() != null }
        assertTrue(ongoing()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Überfällig: Madopar", ongoing()!!.extras.getString(Notification.EXTRA_TITLE))

        store.markIntakeTaken(store.intakes(today).single().id, null)
        LiveActivityService.refresh(context, store)
        // After refresh, a taken dose leaves nothing open, so the ongoing notification is removed
        // at once.
        assertNull(ongoing())

        store.undoIntakeTaken(store.intakes(today).single().id)
        LiveActivityService.refresh(context, store)
        assertNotNull(ongoing())
        vm.updateOngoingReminder(false)
        // Switching off works asynchronously, hence the wait.
        waitUntil { ongoing() == null }
    }

    /** Places the widget as a launcher does: an id bound to the receiver, then APPWIDGET_UPDATE. */
    private fun placeWidget(id: Int) {
        val receiver = ComponentName(context, NextDoseWidgetReceiver::class.java)
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply {
            // A size and Glance's loading layout are needed for the provider info to be usable.
            provider = receiver; minWidth = 180; minHeight = 110; initialLayout = R.layout.glance_default_loading_layout
        })
        // The update broadcast names the receiver and carries the new id.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /**
     * Flattens the widget's view tree depth-first. The list is empty while no view exists for the
     * id yet.
     */
    private fun widgetViews(id: Int): List<View> {
        val views = mutableListOf<View>()
        fun walk(v: View) {
            views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        widgets.getViewFor(id)?.let(::walk)
        return views
    }

    private fun widgetTexts(id: Int) = widgetViews(id).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun placedWidgetShowsNextOpenDoseAndStepsAndItsButtonTakesIt() {
        // The 00:00 dose is taken; of the open ones, 00:02 is nearest to now, and overdue.
        val m = med(listOf("00:00", "00:01", "00:02"))
        store.saveMedication(m)
        store.scheduleIntakes(today, listOf(m))
        store.markIntakeTaken(store.intakes(today).first { it.originalTime == "00:00" }.id, null)
        // 3000 steps are expected to be shown against 6000 on the widget.
        store.setSteps(today, 3000)
        placeWidget(7)
        // Glance composes asynchronously, so the test waits for the overdue text.
        waitUntil { "Medikament überfällig" in widgetTexts(7) }
        val texts = widgetTexts(7)
        assertTrue(texts.toString(), texts.any { "Madopar" in it && "00:02" in it } && texts.any { "3000 / 6000" in it })

        // The 00:01 dose, snoozed to now in the app, is nearer before the tap; the dose shown is the one taken.
        store.snoozeIntake(store.intakes(today).first { it.originalTime == "00:01" }.id, 0)
        // The launcher sends the button's PendingIntent.
        val take = widgetViews(7).first { it is TextView && it.text.toString() == "✓ Jetzt einnehmen" }
        // Walks up from the button text to the nearest ancestor with a click listener, since the
        // text view itself may not carry one.
        generateSequence(take) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // The tap takes the dose the widget showed (00:02), not the snoozed 00:01 dose that had
        // become nearer.
        waitUntil { store.intakes(today).first { it.originalTime == "00:02" }.takenAt != null }
        assertNull(store.intakes(today).first { it.originalTime == "00:01" }.takenAt)

        // With the widget placed, the app's refresh also redraws it, and the app starts as usual.
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModels<AppViewModel>().value
        // Starting the activity with a widget placed must still load all three of today's intakes.
        waitUntil { vm.intakes.size == 3 }
    }

    @Test fun tileShowsNextOpenDoseAndTapMarksItTaken() {
        val m = med(listOf("00:00"))
        store.saveMedication(m)
        val tile = Robolectric.buildService(NextDoseTileService::class.java).create().get()
        // onStartListening fills the tile from the store.
        tile.onStartListening()
        assertEquals("Madopar", tile.qsTile.label)
        // No intake was scheduled beforehand, yet the tile reports the 00:00 dose as overdue.
        assertEquals("Überfällig seit 00:00 — antippen", tile.qsTile.subtitle)
        tile.onClick()
        // The tap must create and mark today's single intake, which single() then finds.
        assertTrue(store.intakes(today).single().takenAt != null)
        assertEquals("Keine offenen Dosen", tile.qsTile.subtitle)
        // With nothing open, the subtitle changes and the tile is no longer active.
        assertFalse(tile.qsTile.state == android.service.quicksettings.Tile.STATE_ACTIVE)
    }
}
