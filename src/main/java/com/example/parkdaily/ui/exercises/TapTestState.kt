package com.example.parkdaily.ui.exercises

/**
 * Declared in the order Ready, Running, Finished, so ordinals follow that order.
 */
private enum class TapTestState { Ready, Running, Finished }
