package com.example.parkdaily.data

import java.util.Comparator

class HourlyMobilityDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Comparing b to a orders by timestamp descending; casts require FluctuationLog.
        return compareValues((b as FluctuationLog).timestamp, (a as FluctuationLog).timestamp)
    }
}
