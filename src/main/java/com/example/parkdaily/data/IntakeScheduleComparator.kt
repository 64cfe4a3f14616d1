package com.example.parkdaily.data

import kotlin.comparisons.compareValues

internal class IntakeScheduleComparator : Comparator<MedIntakeItem> {
    override fun compare(a: MedIntakeItem, b: MedIntakeItem): Int {
        // Ascending by scheduledAt; compareValues puts null values, if any, first.
        return compareValues(a.scheduledAt, b.scheduledAt)
    }
}
