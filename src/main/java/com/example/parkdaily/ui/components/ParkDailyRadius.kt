package com.example.parkdaily.ui.components

import androidx.compose.ui.unit.dp

/** Corner radii shared by cards, banners and buttons. */
object ParkDailyRadius {
    val M = 12.dp
    val L = 20.dp
    val XL = 28.dp
}
