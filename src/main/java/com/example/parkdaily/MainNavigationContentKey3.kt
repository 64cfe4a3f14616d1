@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Returns defaultContentKey of the key, so equal keys give equal results.
 */
object MainNavigationContentKey3 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
