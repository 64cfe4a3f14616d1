@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Stateless singleton; the result depends only on the key passed in.
 */
object MainNavigationContentKey4 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
