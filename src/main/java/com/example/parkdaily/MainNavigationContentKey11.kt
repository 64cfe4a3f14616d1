@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Result equality follows defaultContentKey; identical inputs always map to identical outputs.
 */
object MainNavigationContentKey11 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
