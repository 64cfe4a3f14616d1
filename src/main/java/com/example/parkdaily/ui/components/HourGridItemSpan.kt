package com.example.parkdaily.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class HourGridItemSpan(
    private val span: LazyGridItemSpanScope.(Int) -> GridItemSpan,
    private val items: List<Int>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda receives the hour, not the index: items [6, 7, 8], index 1 passes 7.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
