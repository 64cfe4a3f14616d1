package com.example.parkdaily.data

import java.util.Comparator

class SaveAppointmentAscendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Natural a, b order puts the earliest date first; items must be DoctorAppointment.
        return compareValues((a as DoctorAppointment).date, (b as DoctorAppointment).date)
    }
}
