/*
 * Holds the app's screen state as Compose state and routes every user action to the persistent
 * `DataStore`. `bootstrap` reads the bundled content on the IO dispatcher and hands it to
 * `applyBootstrapContent` on the main thread. Each action follows one pattern: it writes to the
 * store on the IO dispatcher, reschedules notifications if medications changed, then calls
 * `refresh`. `refresh` recomputes score, intakes, daily log and badge off the main thread and
 * publishes them on it. Taking an intake also arms a short undo, and `undoLastTake` reverts both
 * the take and any patch site that take stored.
 */
package com.example.parkdaily.data

import android.app.Application
import android.content.ComponentName
import android.service.quicksettings.TileService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.parkdaily.R
import com.example.parkdaily.ui.components.HapticHelper
import com.example.parkdaily.ui.components.RewardPopData
import com.example.parkdaily.widget.NextDoseTileService
import com.example.parkdaily.widget.NextDoseWidget
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As an `AndroidViewModel` it has the `Application` context, which the notification, widget, tile
 * and haptic calls below receive through `getApplication()`.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Public so screens can read stored values directly; every action below reads and writes
     * through it.
     */
    val store = DataStore(application)
    /**
     * Used only by `bootstrap` to read the bundled content.
     */
    private val loader = ContentLoader(application)

    // Content
    var isReady by mutableStateOf(false)
    /**
     * Empty until `bootstrap` publishes content; `todayPlan` picks today's entry from this list on
     * every read.
     */
    var dayPlans by mutableStateOf<List<DayPlan>>(emptyList())
    var nutritionDays by mutableStateOf<List<NutritionDay>>(emptyList())

    // Exercise blocks
    var balanceBlock by mutableStateOf<ExerciseBlock?>(null)
    var bigBlock by mutableStateOf<ExerciseBlock?>(null)

    // Comprehensive content
    var eopdTips by mutableStateOf<List<EOPDTip>>(emptyList())
    var logopedicsExercises by mutableStateOf<List<LogopedicsItem>>(emptyList())
    var meditations by mutableStateOf<List<MeditationItem>>(emptyList())
    var movementExercises by mutableStateOf<List<MovementExerciseItem>>(emptyList())
    var learnCards by mutableStateOf<List<LearnCard>>(emptyList())
    var dailyTips by mutableStateOf<List<DailyTip>>(emptyList())

    // Pending navigation (e.g., open notes sheet from Home)
    var pendingOpenNotes by mutableStateOf(false)
    var pendingOpenProgress by mutableStateOf(false)
    var pendingOpenSettings by mutableStateOf(false)
    var pendingOpenClinic by mutableStateOf(false)
    var pendingOpenSos by mutableStateOf(false)

    // Live state
    var score by mutableStateOf(ScoreBreakdown())
    /**
     * Rebuilt by each `refresh` from the store's records for today, sorted by scheduled time.
     */
    var intakes by mutableStateOf<List<MedIntakeItem>>(emptyList())
    /**
     * Set only when `refresh` awards a badge the store had not yet recorded, and stays set until
     * `clearBadge`.
     */
    var earnedBadge by mutableStateOf<String?>(null)
    var rewardPop by mutableStateOf<RewardPopData?>(null)
    /**
     * Each entry has the form "section: message" for a bootstrap section that failed to load.
     */
    var contentWarnings by mutableStateOf<List<String>>(emptyList())
    /** Transient undo after a medication is marked taken. */
    var undoTakeId by mutableStateOf<String?>(null)
    /**
     * Paired with `undoTakeId`; `clearUndoTake` clears both together.
     */
    var undoTakeLabel by mutableStateOf<String?>(null)

    // Navigation
    var selectedTab by mutableStateOf(AppTab.HOME)

    // Voice intake logging
    var requestVoiceIntakeLog by mutableStateOf(false)

    // Persistent medication reminder in notification bar
    var ongoingReminderEnabled by mutableStateOf(store.ongoingReminderEnabled)
        /**
         * Only `updateOngoingReminder` writes this outside the package, and it also persists the
         * value and refreshes the live notification.
         */
        internal set

    // Counts successful restores, so screens holding stored values read them again
    var restoreCount by mutableIntStateOf(0)
        internal set

    /**
     * Cancelled by `clearUndoTake`, so a pending undo timeout cannot fire after the undo is gone.
     */
    internal var undoJob: Job? = null
    // Whether the take that undo reverts also stored a patch site.
    @Volatile private var undoTakeAddedPatchSite = false
    /**
     * Holds the latest refresh so the next call can cancel it before starting its own.
     */
    private var refreshJob: Job? = null
    /**
     * Wall-clock time of the last notification, widget and tile update, used for the 1500 ms
     * throttle in `refresh`.
     */
    private var lastSideEffectAtMs: Long = 0
    /**
     * Starts at the day key seen at construction; `handleBecameActive` advances it when the date
     * has changed.
     */
    internal var lastObservedDayKey: String = DailyPlanService.todayKey()


    /**
     * Computed again on every read, so the key follows the clock.
     */
    val todayKey: String
        get() = DailyPlanService.todayKey()
    // Meals change no log field, so an equal log must still redraw its readers.
    var dailyLog by mutableStateOf(DailyLogItem(DailyPlanService.todayKey()), neverEqualPolicy())
        /**
         * Written by `refresh` on the main thread.
         */
        internal set

    /**
     * Derived on every read from the current `dayPlans`, so it changes when the day changes
     * without a new assignment.
     */
    val todayPlan: DayPlan? get() = DailyPlanService.dayPlan(dayPlans)
    val todayNutrition: NutritionDay? get() = DailyPlanService.nutritionDay(nutritionDays)

    /**
     * Reads the bundled content on [Dispatchers.IO] and publishes it on the main thread.
     */
    fun bootstrap() {
        // All loading and rescheduling runs off the main thread, because the loader and store
        // calls may block.
        viewModelScope.launch(Dispatchers.IO) {
            // Each section catches its own failure, adds a warning and falls back to an empty list
            // or null, so one broken file does not stop the others from loading.
            val warnings = mutableListOf<String>()
            val plans = try { loader.loadDayPlans() } catch (e: Exception) { warnings += "exercises: ${e.localizedMessage}"; emptyList() }
            val nutrition = try { loader.loadNutrition() } catch (e: Exception) { warnings += "nutrition: ${e.localizedMessage}"; emptyList() }
            val balance = try { loader.loadBalanceBlock() } catch (e: Exception) { warnings += "balance: ${e.localizedMessage}"; null }
            val big = try { loader.loadBigBlock() } catch (e: Exception) { warnings += "big: ${e.localizedMessage}"; null }
            val tips = try { loader.loadEOPDTips() } catch (e: Exception) { warnings += "tips: ${e.localizedMessage}"; emptyList() }
            val logo = try { loader.loadLogopedicsExercises() } catch (e: Exception) { warnings += "logopedics: ${e.localizedMessage}"; emptyList() }
            val meditationItems = try { loader.loadMeditations() } catch (e: Exception) { warnings += "meditations: ${e.localizedMessage}"; emptyList() }
            val move = try { loader.loadMovementExercises() } catch (e: Exception) { warnings += "movement: ${e.localizedMessage}"; emptyList() }
            val learn = try { loader.loadLearnCards() } catch (e: Exception) { warnings += "learn: ${e.localizedMessage}"; emptyList() }
            val dTips = try { loader.loadDailyTips() } catch (e: Exception) { warnings += "daily_tips: ${e.localizedMessage}"; emptyList() }
            // Reschedules medication notifications from the stored list on every bootstrap,
            // independent of whether content loaded.
            NotificationService.reschedule(getApplication(), store.medications())
            // Content is published in a separate main-thread coroutine because the fields it sets
            // are Compose state.
            viewModelScope.launch(Dispatchers.Main) {
                applyBootstrapContent(plans, nutrition, balance, big, tips, logo, meditationItems, move, learn, dTips, warnings)
            }
            // Computes score and intakes as soon as the store can be read, without waiting for the
            // content publish above.
            refresh()
        }
    }

    /**
     * Called when the app comes to the foreground; the key is recorded first so a date change
     * since the last activation is noted before the refresh.
     */
    fun handleBecameActive() {
        val newKey = todayKey
        if (newKey != lastObservedDayKey) {
            lastObservedDayKey = newKey
        }
        refresh(sideEffects = true)
    }

    /**
     * Recomputes score, intakes and the daily log on [Dispatchers.IO].
     * [sideEffects]: live notification, widget and tile (throttled). Skip for chrome-only updates.
     */
    fun refresh(sideEffects: Boolean = true) {
        // Cancelling is cooperative: an older job stops at its next suspension point, such as the
        // `withContext` below, so its stale values are not published over newer ones.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            val key = todayKey
            val meds = store.medications()
            // Intakes for today are scheduled before they are read, so `buildIntakeItems` sees
            // today's records even on the first refresh of a new day.
            store.scheduleIntakes(key, meds)
            val newScore = ScoringService.calculate(key, store)
            val newIntakes = buildIntakeItems(key, meds)
            val log = store.log(key)
            // Counts completed blocks plus one for the balance block; for example, two blocks and
            // the balance block give 3, which reaches the badge threshold below.
            val blocksDone = log.completedBlocks.size + if (log.balanceBlockDone == true) 1 else 0
            var badge: String? = null
            if (blocksDone >= 3) {
                val exerciseDay = DailyPlanService.mondayBasedIndex()
                val b = DailyPlanService.badge(exerciseDay)
                // The badge is published only when `awardBadge` returns true, so a refresh after
                // the badge is already recorded leaves `earnedBadge` unchanged.
                if (b != null && store.awardBadge(key, b)) badge = b
            }
            if (sideEffects) {
                val now = System.currentTimeMillis()
                // Throttle example: refreshes at 0 ms and 1000 ms update the side effects only
                // once; a third at 1600 ms updates them again.
                if (now - lastSideEffectAtMs >= 1500) {
                    lastSideEffectAtMs = now
                    LiveActivityService.refresh(getApplication(), store)
                    NextDoseWidget.refreshAll(getApplication())
                    // `runCatching` keeps a failure of the tile request from aborting the refresh
                    // before the state below is published.
                    runCatching { TileService.requestListeningState(getApplication(), ComponentName(getApplication(), NextDoseTileService::class.java)) }
                }
            }
            // Compose state is written on the main thread; an `earnedBadge` already set is left
            // alone when no new badge was awarded.
            withContext(Dispatchers.Main) {
                score = newScore
                intakes = newIntakes
                dailyLog = log
                if (badge != null) earnedBadge = badge
            }
        }
    }

    /**
     * The flag is set at once on the caller's thread for the UI, while persisting it and updating
     * the live notification happen on the IO dispatcher.
     */
    fun updateOngoingReminder(enabled: Boolean) {
        ongoingReminderEnabled = enabled
        viewModelScope.launch(Dispatchers.IO) {
            store.ongoingReminderEnabled = enabled
            LiveActivityService.refresh(getApplication(), store)
        }
    }

    /**
     * The log stores block names as strings; names that no longer match a `BlockID` are dropped
     * instead of throwing.
     */
    val completedBlocks: List<BlockID>
        get() = dailyLog.completedBlocks.mapNotNull { name ->
            try { BlockID.valueOf(name) } catch (e: Exception) { null }
        }

    /**
     * Uses the same count as the badge check in `refresh`.
     */
    val exerciseProgressCount: Int
        get() = dailyLog.completedBlocks.size + if (dailyLog.balanceBlockDone == true) 1 else 0

    /**
     * Picks the open intake nearest to now in either direction; for example, a missed dose 30
     * minutes ago wins over a pending dose in 60 minutes.
     */
    val nextIntake: MedIntakeItem? get() = intakes.filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }.minByOrNull { kotlin.math.abs(it.scheduledAt - System.currentTimeMillis()) }

    val profile: UserProfile get() = store.profile()

    // MARK: - Actions

    fun saveProfile(p: UserProfile) {
        // Written at once, so a screen that reads profile right after this call sees it.
        store.saveProfile(p)
        // `refresh` launches its own job, so this outer coroutine only defers the call.
        viewModelScope.launch(Dispatchers.IO) {
            refresh()
        }
    }

    fun completeBalanceBlock() {
        viewModelScope.launch(Dispatchers.IO) {
            // The haptic and reward run after the log write, and `refresh` then republishes the
            // changed log.
            store.updateLog(todayKey) { log -> log.balanceBlockDone = true }
            HapticHelper.performSuccess(getApplication())
            rewardPop = RewardPopData(R.drawable.tabler_medal, "Balance-\u00dcbung absolviert!", "Tagesfortschritt erh\u00f6ht")
            refresh()
        }
    }

    fun logFluctuation(state: FluctuationState, severity: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val log = FluctuationLog(
                dateKey = todayKey,
                timestamp = now,
                state = state,
                severity = severity,
                minutesSinceLastDose = store.minutesSinceLastDose(now)
            )
            store.addFluctuation(log)
            HapticHelper.performWarning(getApplication())
            refresh()
        }
    }

    fun logMobility(rating: MobilityRating, dyskinesia: Boolean, at: Long = System.currentTimeMillis()) {
        viewModelScope.launch(Dispatchers.IO) {
            logMobilityRating(at, dyskinesia, rating)
        }
    }

    /** Written at once, so the board that re-reads the store right after this call sees it. */
    fun setHourlyEffect(hour: Int, rating: MobilityRating?, day: Long = System.currentTimeMillis(), dyskinesia: Boolean = false) {
        // A non-null rating is handed to `recordHourlyEffect`; only a null rating is written here,
        // directly on the caller's thread.
        if (rating != null) return recordHourlyEffect(day, hour, rating, dyskinesia)
        store.setHourlyEffect(DailyPlanService.todayKey(day), hour, rating, dyskinesia)
        refresh()
    }

    fun completeBlock(block: BlockID) {
        viewModelScope.launch(Dispatchers.IO) {
            // The contains check keeps a block from being counted twice when it is completed again
            // on the same day.
            store.updateLog(todayKey) { log ->
                if (!log.completedBlocks.contains(block.name)) {
                    log.completedBlocks = log.completedBlocks + block.name
                }
            }
            HapticHelper.performSuccess(getApplication())
            rewardPop = RewardPopData(R.drawable.tabler_medal, "\u00dcbung abgeschlossen!", "+25 XP f\u00fcr deinen Tagesfortschritt")
            refresh()
        }
    }

    fun addWater(ml: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Holds the total set inside the update lambda, and is read after `updateLog` returns
            // to decide on the reward.
            var newTotal = 0
            store.updateLog(todayKey) { log ->
                // Never let the total drop below zero when removing water
                newTotal = maxOf(0, log.waterMl + ml)
                log.waterMl = newTotal
            }
            HapticHelper.performTick(getApplication())
            // The reward shows on every addition that leaves the total at or above the goal; for
            // example, 2000 ml reads as "2.0 Liter".
            if (newTotal >= store.waterGoalMl) {
                rewardPop = RewardPopData(R.drawable.tabler_star_filled, "Wasser-Ziel erreicht!", "${newTotal / 1000.0} Liter getrunken")
            }
            refresh()
        }
    }

    fun markNutritionRead() {
        viewModelScope.launch(Dispatchers.IO) {
            store.updateLog(todayKey) { it.nutritionTipRead = true }
            refresh()
        }
    }

    fun confirmMealTiming() {
        viewModelScope.launch(Dispatchers.IO) {
            store.updateLog(todayKey) { it.mealTimingConfirmed = true }
            refresh()
        }
    }

    fun saveCheckin(
        mood: Int,
        rigor: Int,
        tremor: Int,
        freezing: Int,
        sleep: Int? = null,
        rbd: Boolean? = null,
        dizziness: Int? = null,
        constipation: Int? = null,
        concentration: Int? = null
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // The four core ratings and `checkinDone` are always overwritten, while the optional
            // answers change only when given, so earlier values survive a shorter check-in.
            store.updateLog(todayKey) {
                it.mood = mood
                it.rigor = rigor
                it.tremor = tremor
                it.freezing = freezing
                it.checkinDone = true
                if (sleep != null) it.sleepQuality = sleep
                if (rbd != null) it.rbdActedDreams = rbd
                if (dizziness != null) it.dizzinessOnStanding = dizziness
                if (constipation != null) it.constipation = constipation
                if (concentration != null) it.concentration = concentration
            }
            refresh()
        }
    }

    fun logMeal(time: String, description: String, proteinRich: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            store.addMeal(MealItem(dateKey = todayKey, time = time, description = description, isProteinRich = proteinRich))
            refresh()
        }
    }

    fun deleteMeal(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            store.deleteMeal(id)
            refresh()
        }
    }

    fun saveMedication(med: MedicationItem) {
        viewModelScope.launch(Dispatchers.IO) {
            store.saveMedication(med)
            NotificationService.reschedule(getApplication(), store.medications())
            refresh()
        }
    }

    /** Adds the plan's medications, skipping those already present with the same name and dose. */
    suspend fun importDoctorMedPlan(plan: ClinicAPI.DoctorMedPlan): DoctorMedPlanImportResult = withContext(Dispatchers.IO) {
        val existing = store.medications()
        // The key set grows as entries are added, so a plan that lists the same drug twice adds it
        // only once.
        val keys = existing.map { medicationDedupeKey(it.name, it.dose) }.toMutableSet()
        var added = 0
        var skipped = 0
        val names = mutableListOf<String>()
        val body = plan.resolvedPlan()
        for (entry in body.medications) {
            // A blank name is replaced by a fallback before the key is built, so two unnamed
            // entries with the same dose count as duplicates.
            val name = entry.name.trim().ifEmpty { "Medikament" }
            val dose = entry.dose.trim()
            val key = medicationDedupeKey(name, dose)
            if (key in keys) {
                skipped++
                continue
            }
            val haystack = "$name $dose".lowercase(Locale.ROOT)
            // A substring match on the lowercased name and dose, so a brand name anywhere in
            // either field marks the entry as levodopa.
            val isLevodopa = Regex("levo|madopar|nakom|sinemet|stalevo|duodopa|isicom|restex").containsMatchIn(haystack)
            val drugClass = if (isLevodopa) MedDrugClass.levodopa else MedDrugClass.other
            val med = MedicationItem(
                name = name,
                dose = dose,
                times = ClinicAPI.normalizeMedTimes(entry.times),
                isLevodopa = isLevodopa,
                drugClass = drugClass
            )
            store.saveMedication(med)
            keys.add(key)
            names.add(med.name)
            added++
        }
        // Notifications are rescheduled and state refreshed only when at least one medication was
        // added.
        if (added > 0) {
            NotificationService.reschedule(getApplication(), store.medications())
            refresh()
        }
        DoctorMedPlanImportResult(added, skipped, names)
    }

    /**
     * Key example: " Madopar " with "125 MG" gives "madopar|125 mg".
     */
    private fun medicationDedupeKey(name: String, dose: String): String =
        "${name.trim().lowercase(Locale.ROOT)}|${dose.trim().lowercase(Locale.ROOT)}"

    fun shiftAllMedicationTimes(deltaMinutes: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            store.shiftAllMedicationTimes(deltaMinutes)
            NotificationService.reschedule(getApplication(), store.medications())
            refresh()
        }
    }

    fun deleteMedication(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            store.deleteMedication(id)
            NotificationService.reschedule(getApplication(), store.medications())
            refresh()
        }
    }

    fun takeIntake(id: String, onOff: Int?, locationName: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // The record is read before marking it taken so any pending snooze for that medication
            // and time can be cancelled.
            val record = store.intakeRecords().firstOrNull { it.id == id }
            if (record != null) {
                NotificationService.cancelSnooze(getApplication(), record.medicationId, record.originalTime)
            }
            store.markIntakeTaken(id, onOff)
            if (record != null && locationName != null) {
                store.addPatchSite(locationName, record.medicationId)
            }
            // Written on every take, false when no site was stored, so undoing a plain take
            // deletes no patch site.
            undoTakeAddedPatchSite = record != null && locationName != null
            val medName = if (record != null) {
                store.medications().firstOrNull { it.id == record.medicationId }?.name ?: "Medikament"
            } else {
                "Medikament"
            }
            // `startUndoTake` sets Compose state, so it runs on the main thread.
            viewModelScope.launch(Dispatchers.Main) {
                startUndoTake(id, medName)
            }
            HapticHelper.performSuccess(getApplication())
            refresh()
        }
    }

    /** Stores the patch site with the intake it belongs to. */
    fun savePatchSite(intakeId: String, medicationId: String, locationName: String, onOff: Int?) = takeIntake(intakeId, onOff, locationName)

    /** Voice log: "off" records an OFF phase, "taken" takes the given or the next open intake. */
    fun logMedAction(action: String, intakeId: String? = null, spoken: String) {
        when (action) {
            "off" -> logFluctuation(FluctuationState.OFF, 3)
            "taken" -> (intakeId ?: nextIntake?.id)?.let { takeIntake(it, null) }
        }
    }

    fun logSymptom(text: String) {
        viewModelScope.launch(Dispatchers.IO) { store.saveSymptom(SymptomEntry(dateKey = todayKey, text = text)) }
    }

    fun undoLastTake() {
        viewModelScope.launch(Dispatchers.IO) {
            // Returns at once when no undo is armed.
            val id = undoTakeId ?: return@launch
            val record = store.intakeRecords().firstOrNull { it.id == id }
            if (record != null && undoTakeAddedPatchSite) {
                // Deletes the first entry for this medication in allPatchSites(), the one this take
                // added.
                val latest = store.allPatchSites().firstOrNull { it.medicationId == record.medicationId }
                if (latest != null) {
                    store.deletePatchSite(latest.id)
                }
            }
            // The take is reverted after the site lookup, which uses the record's medication id.
            store.undoIntakeTaken(id)
            viewModelScope.launch(Dispatchers.Main) {
                clearUndoTake()
            }
            refresh()
        }
    }

    /**
     * Sets Compose state, so `undoLastTake` calls it on the main thread.
     */
    fun clearUndoTake() {
        undoTakeId = null
        undoTakeLabel = null
        undoJob?.cancel()
    }

    fun clearBadge() {
        earnedBadge = null
    }

    fun snoozeIntake(item: MedIntakeItem, minutes: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // The store record is snoozed in all cases, but the notification is rescheduled only
            // when the intake's medication is still known.
            store.snoozeIntake(item.id, minutes)
            val med = item.medication
            if (med != null) {
                NotificationService.snooze(
                    getApplication(), item.medicationId, item.originalTime, med.name, med.dose,
                    minutes, med.isLevodopa, med.isRotigotinePatch
                )
            }
            refresh()
        }
    }

    /**
     * Runs on the caller's thread.
     */
    fun buildBackupJson(): String = store.exportBackup()

    /**
     * Notifications are rescheduled and state refreshed only after a successful import; `onResult`
     * is delivered through `finishRestore` on the main thread.
     */
    fun restoreBackup(jsonStr: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val success = store.importBackup(jsonStr)
            if (success) {
                NotificationService.reschedule(getApplication(), store.medications())
                refresh()
            }
            viewModelScope.launch(Dispatchers.Main) {
                finishRestore(success, onResult)
            }
        }
    }

    /**
     * Joins today's intake records with medications by id; a record whose medication no longer
     * exists gets a null `medication`, and the list is ordered by scheduled time.
     */
    private fun buildIntakeItems(dateKey: String, meds: List<MedicationItem>): List<MedIntakeItem> {
        val medsById = meds.associateBy { it.id }
        return store.intakes(dateKey).map { rec ->
            MedIntakeItem(
                id = rec.id,
                medicationId = rec.medicationId,
                scheduledAt = rec.scheduledAt,
                takenAt = rec.takenAt,
                onOffRating = rec.onOffRating,
                status = rec.status,
                originalTime = rec.originalTime,
                medication = medsById[rec.medicationId]
            )
        }.sortedBy { it.scheduledAt }
    }

    /**
     * `added` plus `skipped` equals the number of entries in the resolved plan.
     */
    data class DoctorMedPlanImportResult(val added: Int, val skipped: Int, val addedNames: List<String>)
}
