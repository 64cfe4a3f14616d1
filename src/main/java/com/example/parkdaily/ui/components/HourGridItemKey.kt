package com.example.parkdaily.ui.components

class HourGridItemKey(
    private val key: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    /**
     * Looks up the hour at index before keying; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
