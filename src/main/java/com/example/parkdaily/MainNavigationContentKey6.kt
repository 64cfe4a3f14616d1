@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Non-null parameter type means callers must never pass a null key.
 */
object MainNavigationContentKey6 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
