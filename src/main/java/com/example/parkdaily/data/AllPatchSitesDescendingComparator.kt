package com.example.parkdaily.data

import java.util.Comparator

class AllPatchSitesDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Argument order b, a sorts latest appliedAt first; items must be PatchSiteLog.
        return compareValues((b as PatchSiteLog).appliedAt, (a as PatchSiteLog).appliedAt)
    }
}
