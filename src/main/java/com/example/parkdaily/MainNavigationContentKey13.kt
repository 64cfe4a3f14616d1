@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Only forwards to defaultContentKey; adds no prefix, suffix or transformation.
 */
object MainNavigationContentKey13 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
