package com.example.parkdaily.data

import java.util.Comparator

class HourlyDyskinesiaDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reversed arguments give newest timestamp first; every element must be FluctuationLog.
        return compareValues((b as FluctuationLog).timestamp, (a as FluctuationLog).timestamp)
    }
}
