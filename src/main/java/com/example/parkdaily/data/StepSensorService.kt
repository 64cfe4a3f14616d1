package com.example.parkdaily.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Service for reading step count directly from the device sensor.
 * Falls back to step detector if step counter is not available.
 */
class StepSensorService private constructor(private val context: Context) : SensorEventListener {
    
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepCounterSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val stepDetectorSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val store = DataStore(context)
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Track initial step count to calculate today's steps from cumulative sensor values
    private var initialStepOffset: Long = -1L
    private var offsetDateKey: String? = null // Track which date the offset belongs to
    
    // Track if we're using step counter (cumulative) or step detector (individual steps)
    private val useDetectorFallback = stepCounterSensor == null

    /** Today's count as last saved from a sensor event; null until the sensor has delivered one. */
    var sensorSteps by mutableStateOf<Long?>(null)
        private set
    
    /**
     * Registers only one sensor: the counter when present, else the detector. With neither sensor,
     * nothing is registered and no steps are recorded.
     */
    fun startTracking() {
        if (useDetectorFallback) {
            stepDetectorSensor?.let { sensor ->
                sensorManager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        } else {
            stepCounterSensor?.let { sensor ->
                sensorManager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        }
    }
    
    /**
     * Removes this listener from every sensor it was registered for.
     */
    fun stopTracking() {
        sensorManager.unregisterListener(this)
    }
    
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        
        // The date is read per event, so the first event after midnight triggers a new offset.
        val dateKey = DailyPlanService.todayKey()
        
        if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            // TYPE_STEP_COUNTER returns cumulative step count since device boot
            // We need to subtract the initial offset to get today's steps
            val cumulativeSteps = event.values[0].toLong()
            
            // Get current stored steps for today
            val currentStored = store.steps(dateKey) ?: 0L
            
            // Initialize offset on first reading of the day or if date changed
            if (initialStepOffset < 0 || offsetDateKey != dateKey) {
                // Set offset so that current cumulative minus offset equals current stored
                initialStepOffset = cumulativeSteps - currentStored
                // Example: stored 300, cumulative 12000 gives offset 11700; a later reading of
                // 12050 yields 350 steps today.
                offsetDateKey = dateKey
            }
            
            // Calculate today's steps from sensor data
            val todaySteps = cumulativeSteps - initialStepOffset
            
            // Never save less than the currently stored value
            val stepsToSave = maxOf(todaySteps, currentStored)
            
            // Saving runs off the sensor thread. The maxOf above keeps the saved count from
            // dropping if the cumulative value falls below the offset.
            sensorSteps = stepsToSave
            scope.launch {
                store.setSteps(dateKey, stepsToSave)
            }
        } else if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            // TYPE_STEP_DETECTOR fires once per step
            // Only increment if value is 1.0
            if (event.values[0] == 1.0f) {
                val currentSteps = store.steps(dateKey) ?: 0L
                // Each detector event adds exactly one step to the stored total. It is saved on
                // this thread, so the next event reads the new total and no step is lost.
                val newSteps = currentSteps + 1
                sensorSteps = newSteps
                store.setSteps(dateKey, newSteps)
            }
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used for step counter
    }
    
    companion object {
        @Volatile
        private var INSTANCE: StepSensorService? = null
        
        /**
         * Keeps the application context so the singleton never holds an Activity. The second null
         * check inside the lock stops two threads from creating separate instances.
         */
        fun getInstance(context: Context): StepSensorService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: StepSensorService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
