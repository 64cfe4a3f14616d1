/*
 * Supplies DataRepository with a fixed one-item list.
 */
package com.example.parkdaily.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {
    /**
     * Each collection emits the list once, then completes.
     */
    override fun getData(): Flow<List<String>> = flow { emit(listOf("Android")) }
}
