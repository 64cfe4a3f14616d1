package com.example.parkdaily.data

internal fun AppViewModel.applyRefreshResult(
    computedScore: ScoreBreakdown,
    computedIntakes: List<MedIntakeItem>,
    log: DailyLogItem,
    badgeToShow: String?
) {
    score = computedScore
    intakes = computedIntakes
    dailyLog = log
    // A null badge keeps any earlier badge rather than clearing it.
    if (badgeToShow != null) earnedBadge = badgeToShow
}
