package com.example.parkdaily.ui.components

/**
 * Binds one fixed hour to the callback, so each invocation selects it.
 */
private class HourSelectAction(
    private val onSelectHour: (Int) -> Unit,
    private val hour: Int
) : () -> Unit {
    override fun invoke(): Unit = onSelectHour(hour)
}
