@file:Suppress("INVISIBLE_REFERENCE")

package com.example.parkdaily

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same contract as the others: key in, defaultContentKey result out.
 */
object MainNavigationContentKey17 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
