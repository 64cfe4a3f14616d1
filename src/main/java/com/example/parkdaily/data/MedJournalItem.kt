package com.example.parkdaily.data

/** Ein Eintrag im Einnahme-Tagebuch ist ein gespeicherter Einnahme-Datensatz. */
typealias MedJournalItem = DataStore.IntakeRecord
