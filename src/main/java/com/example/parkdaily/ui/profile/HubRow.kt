/*
 * Holds one profile hub entry: its id, icon resource, two texts and the action to run.
 */
package com.example.parkdaily.ui.profile

data class HubRow(val id: String, val iconRes: Int, val title: String, val subtitle: String, val action: () -> Unit)
