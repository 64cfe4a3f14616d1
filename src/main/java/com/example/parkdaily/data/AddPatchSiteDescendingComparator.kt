package com.example.parkdaily.data

import java.util.Comparator

class AddPatchSiteDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapping b and a puts newest appliedAt first; non-PatchSiteLog items throw
        // ClassCastException.
        return compareValues((b as PatchSiteLog).appliedAt, (a as PatchSiteLog).appliedAt)
    }
}
