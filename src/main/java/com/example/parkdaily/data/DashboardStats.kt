package com.example.parkdaily.data

/** Tageswerte für den Medikamenten-Tab; morningSymptoms sind die heute notierten Symptome. */
data class DashboardStats(val morningSymptoms: String)
