@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Holds no state, so one instance can serve any number of keys.
 */
object MainNavigationContentKey8 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
