@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Stateless function object; sharing it across callers needs no synchronization here.
 */
object MainNavigationContentKey12 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
