package com.example.parkdaily.data

import java.util.Comparator

class SaveSymptomDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Newest createdAt sorts first because b is compared to a; requires SymptomEntry.
        return compareValues((b as SymptomEntry).createdAt, (a as SymptomEntry).createdAt)
    }
}
