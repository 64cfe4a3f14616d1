@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Accepts every non-null key; nothing is rejected or filtered out.
 */
object MainNavigationContentKey15 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
