package com.example.parkdaily.ui.components

import androidx.compose.ui.graphics.Color
import com.example.parkdaily.theme.successBase

/** What RewardPopView shows: an icon, a title, an optional subtitle, and the burst's tint. */
data class RewardPopData(
    val iconRes: Int,
    val title: String,
    val subtitle: String?,
    val tint: Color = successBase,
)
