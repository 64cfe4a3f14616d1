package com.example.parkdaily.ui.components

/**
 * The three kinds a tip banner can be shown as.
 */
enum class TipBannerKind { INFO, WARNING, SUCCESS }
