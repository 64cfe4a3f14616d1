package com.example.parkdaily.ui.components

class HourGridContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    /**
     * Content type is derived from the hour at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
