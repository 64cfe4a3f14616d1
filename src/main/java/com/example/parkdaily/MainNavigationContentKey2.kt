@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same behaviour as MainNavigationContentKey1: result comes only from defaultContentKey.
 */
object MainNavigationContentKey2 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
