@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Delegates wholly to defaultContentKey; changing that call changes every key produced.
 */
object MainNavigationContentKey9 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
