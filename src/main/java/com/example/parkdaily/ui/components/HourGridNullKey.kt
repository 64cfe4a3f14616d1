package com.example.parkdaily.ui.components

// Default per-item lambda for the hour grid: yields no value for any item.
object HourGridNullKey : (Int) -> Any? {
    /**
     * The index is never read; every call returns null, even out of range.
     */
    override fun invoke(index: Int): Any? = null
}
