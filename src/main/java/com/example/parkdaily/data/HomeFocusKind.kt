package com.example.parkdaily.data

/** Tages-Schwerpunkt auf der Startseite. */
enum class HomeFocusKind {
    /** Eine Medikamenteneinnahme ist offen. */
    MEDICATION,

    /** Check-in ist offen. */
    CHECK_IN,

    /** Check-in ist erledigt — eine Übung ist noch offen. */
    EXERCISE,

    /** Schwerpunkte für heute sind erfüllt. */
    ALL_CLEAR,
}
