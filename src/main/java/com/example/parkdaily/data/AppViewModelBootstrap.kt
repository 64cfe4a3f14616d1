/*
 * Copies every loaded content list and exercise block, plus any content warnings, into the view
 * model in one call. It then records today's key as the last observed day, and only after that
 * marks the model ready.
 */
package com.example.parkdaily.data

internal fun AppViewModel.applyBootstrapContent(
    loadedPlans: List<DayPlan>,
    loadedNutrition: List<NutritionDay>,
    loadedBalance: ExerciseBlock?,
    loadedBig: ExerciseBlock?,
    loadedTips: List<EOPDTip>,
    loadedLogopedics: List<LogopedicsItem>,
    loadedMeditations: List<MeditationItem>,
    loadedMovement: List<MovementExerciseItem>,
    loadedLearn: List<LearnCard>,
    loadedDailyTips: List<DailyTip>,
    warnings: List<String>
) {
    dayPlans = loadedPlans
    nutritionDays = loadedNutrition
    balanceBlock = loadedBalance
    bigBlock = loadedBig
    eopdTips = loadedTips
    logopedicsExercises = loadedLogopedics
    meditations = loadedMeditations
    movementExercises = loadedMovement
    learnCards = loadedLearn
    dailyTips = loadedDailyTips
    contentWarnings = warnings
    lastObservedDayKey = todayKey
    // Assigned after every content field, so a true isReady means all the content above is already
    // in place.
    isReady = true
}
