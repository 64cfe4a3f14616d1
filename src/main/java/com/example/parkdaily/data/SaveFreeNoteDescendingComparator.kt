package com.example.parkdaily.data

import java.util.Comparator

class SaveFreeNoteDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Most recently updated notes come first; any non-FreeNote element throws
        // ClassCastException.
        return compareValues((b as FreeNote).updatedAt, (a as FreeNote).updatedAt)
    }
}
