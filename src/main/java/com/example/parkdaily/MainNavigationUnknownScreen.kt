package com.example.parkdaily

object MainNavigationUnknownScreen : (Any?) -> Nothing {
    /**
     * Always throws IllegalStateException; a null key prints as "null" in the message.
     */
    override fun invoke(unknownScreen: Any?): Nothing =
        error("Unknown screen $unknownScreen")
}
