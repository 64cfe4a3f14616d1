@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Interchangeable with MainNavigationContentKey1 since both have identical bodies.
 */
object MainNavigationContentKey14 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
