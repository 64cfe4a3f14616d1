@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Delegating call is the whole logic; no caching or memoization happens.
 */
object MainNavigationContentKey16 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
