@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Key type is Any, so any class can pass through unchecked.
 */
object MainNavigationContentKey10 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
