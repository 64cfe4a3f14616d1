@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Behaves exactly like every other MainNavigationContentKey object shown here.
 */
object MainNavigationContentKey7 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
