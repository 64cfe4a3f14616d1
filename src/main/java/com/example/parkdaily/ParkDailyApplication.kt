package com.example.parkdaily

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use, which runs the home-screen widget's Glance sessions. */
class ParkDailyApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
