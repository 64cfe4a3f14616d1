@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Passes any key to defaultContentKey unchanged; null keys are not accepted.
 */
object MainNavigationContentKey1 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
