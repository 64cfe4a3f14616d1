/*
 * Reads today's steps, the last night's sleep minutes and today's average heart rate from Health
 * Connect. Each reader first gets a client through client(), which is null unless the SDK reports
 * SDK_AVAILABLE. It then checks that every permission in permissions is granted before it queries.
 * A missing client or permission gives null, or false in hasPermissions. Steps and heart rate are
 * aggregated from local midnight to now, while sleep adds up session lengths over the last 30
 * hours. Exceptions are caught, so callers see null instead of a failure.
 */
package com.example.parkdaily.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Liest Schritte, Schlaf und Herzfrequenz aus Health Connect.
 */
object HealthConnectService {

    /**
     * Only the full set counts: if any one of these three read permissions is missing,
     * hasPermissions is false and every reader returns null, even one whose own record type is
     * allowed.
     */
    val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
    )

    fun sdkStatus(context: Context): Int = HealthConnectClient.getSdkStatus(context)

    fun isAvailable(context: Context): Boolean =
        sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /**
     * getOrCreate is reached only for SDK_AVAILABLE; every other status gives null, so the callers
     * stop early.
     */
    private fun client(context: Context): HealthConnectClient? {
        if (!isAvailable(context)) return null
        return HealthConnectClient.getOrCreate(context)
    }

    suspend fun hasPermissions(context: Context): Boolean {
        val c = client(context) ?: return false
        return try {
            val granted = c.permissionController.getGrantedPermissions()
            granted.containsAll(permissions)
        } catch (e: Exception) {
            false
        }
    }

    /** Aktuelle Schritte seit Mitternacht (auf diesem Gerät). */
    suspend fun readTodaySteps(context: Context): Long? {
        val c = client(context) ?: return null
        return try {
            val granted = c.permissionController.getGrantedPermissions()
            // This return leaves the whole function with null, not just the try block.
            if (!granted.containsAll(permissions)) return null

            val zone = ZoneId.systemDefault()
            // Midnight is taken in the device zone; at 14:30 local time the range covers 00:00 to
            // 14:30 local.
            val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val now = Instant.now()

            val response = c.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                ),
            )
            // The aggregation result gives null when the metric has no value, so a day without
            // step data returns null rather than 0.
            response[StepsRecord.COUNT_TOTAL]
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Summe der Schlafsitzungen (Minuten) der letzten 30 Stunden. */
    suspend fun readLastNightSleepMinutes(context: Context): Long? {
        val c = client(context) ?: return null
        return try {
            val granted = c.permissionController.getGrantedPermissions()
            if (!granted.containsAll(permissions)) return null

            val now = Instant.now()
            // For example, at 08:00 the window starts at 02:00 the day before, so the previous
            // night is covered even if it began early.
            val from = now.minus(Duration.ofHours(30))

            val response = c.readRecords(
                ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(from, now),
                ),
            )
            val sessions = response.records
            // Null here keeps "no session recorded" apart from a real total of 0 minutes.
            if (sessions.isEmpty()) return null

            // toMinutes truncates each session on its own; sessions of 90 and 45 minutes sum to
            // 135.
            sessions.sumOf { session ->
                Duration.between(session.startTime, session.endTime).toMinutes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Durchschnittliche Herzfrequenz heute (BPM) aus Health Connect. */
    suspend fun readTodayAvgHeartRate(context: Context): Long? {
        val c = client(context) ?: return null
        return try {
            val granted = c.permissionController.getGrantedPermissions()
            if (!granted.containsAll(permissions)) return null

            val zone = ZoneId.systemDefault()
            val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val now = Instant.now()

            val response = c.aggregate(
                AggregateRequest(
                    metrics = setOf(HeartRateRecord.BPM_AVG),
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                ),
            )
            response[HeartRateRecord.BPM_AVG]
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
