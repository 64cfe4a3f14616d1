@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * No mapping of its own: whatever defaultContentKey returns is the content key.
 */
object MainNavigationContentKey5 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
