/*
 * Declares a data source whose getData returns a Flow that emits lists of strings.
 */
package com.example.parkdaily.data

import kotlinx.coroutines.flow.Flow

interface DataRepository { fun getData(): Flow<List<String>> }
