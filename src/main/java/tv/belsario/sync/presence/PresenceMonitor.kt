package tv.belsario.sync.presence

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import tv.belsario.utils.Logger

/**
 * Monitors device presence by tracking device activity and sending warning checks
 * for devices that may have gone inactive.
 *
 * Warning check mechanism:
 * - After the first warning timeout: Send first warning check to devices
 * - After the second warning timeout: Send second warning check to devices
 * - After the removal timeout: Remove inactive devices
 *
 * @property config Presence monitoring configuration
 * @property scheduler Executor service for scheduling checks
 * @property listener Callback for device presence events
 */
internal class PresenceMonitor(
    private val config: PresenceConfig = PresenceConfig.createDefault(),
    private var scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    private val listener: Listener
) {
    companion object {
        private const val TAG = "DevicePresenceMonitor"
    }

    /**
     * Listener interface for presence events
     */
    interface Listener {
        /**
         * Called when warning checks should be sent to all tracked devices.
         */
        fun onWarningCheck()

        /**
         * Called when a new device becomes connected (first activity seen)
         */
        fun onDeviceConnected(device: Device)

        /**
         * Called when a device becomes disconnected
         */
        fun onDeviceDisconnected(device: Device)
    }

    // Thread-safe device storage
    private data class DeviceEntry(
        val device: Device,
        val lastActivityTime: Long // milliseconds since epoch
    )

    /**
     * Written from callers' threads by updateDevice() and removeDevice(), and iterated on the
     * scheduler thread by performPresenceCheck().
     */
    private val devices = ConcurrentHashMap<String, DeviceEntry>()

    // Monitoring state
    private var presenceCheckTask: ScheduledFuture<*>? = null
    @Volatile
    private var isStarted = false

    // Warning check state - track if we've sent warnings
    @Volatile
    private var firstWarningSent = false
    /**
     * These flags cover all devices together, not each one. Any device update clears both, so one
     * active device re-arms warnings for every other device.
     */
    @Volatile
    private var secondWarningSent = false

    /**
     * Start monitoring device presence.
     * Begins periodic checks based on configured interval.
     */
    @Synchronized
    fun start() {
        if (isStarted) {
            Logger.w(TAG, "Monitor already started")
            return
        }

        Logger.d(TAG, "[STRT]")

        isStarted = true
        // stop() shut the scheduler down: a start after it gets a new one
        if (scheduler.isShutdown) {
            scheduler = Executors.newSingleThreadScheduledExecutor()
        }
        // The first check runs one interval after start. Each delay counts from the end of the
        // previous run, so checks never overlap.
        presenceCheckTask =
            scheduler.scheduleWithFixedDelay(
                { performPresenceCheck() },
                config.checkIntervalMs,
                config.checkIntervalMs,
                TimeUnit.MILLISECONDS,
            )
    }

    /**
     * Stop monitoring device presence.
     * Cancels all scheduled tasks and clears tracked devices.
     */
    @Synchronized
    fun stop() {
        if (!isStarted) {
            return
        }

        Logger.d(TAG, "[STOP]")

        isStarted = false

        // In-progress checks are allowed to finish. Since isStarted is already false, any check
        // that begins afterwards returns at once.
        presenceCheckTask?.cancel(false)
        presenceCheckTask = null

        // Notify disconnections for all tracked devices before clearing
        val allDevices = devices.values.toList()
        // The map is cleared before notifying, so callbacks that query this monitor see no
        // devices.
        devices.clear()
        for (entry in allDevices) {
            notifyDeviceDisconnected(entry.device)
        }

        // Reset warning state
        resetWarningState()

        // A shut-down executor rejects new tasks, so start() makes a new one.
        scheduler.shutdown()
    }

    /**
     * Update device activity timestamp.
     *
     * @param deviceId Device identifier
     * @param device Device object with current information
     */
    fun updateDevice(
        deviceId: String,
        device: Device
    ) {
        if (!isStarted) {
            Logger.w(TAG, "Monitor not started - ignoring device update")
            return
        }

        // Inactivity is measured against wall-clock time, so a change to the system clock shifts
        // every device's inactive time.
        val currentTime = System.currentTimeMillis()
        val entry = DeviceEntry(device, currentTime)
        // The put tells which of two updates for the same id came first
        val existingEntry = devices.put(deviceId, entry)
        val isNewDevice = existingEntry == null

        Logger.v(TAG, "[UPDT] ($deviceId, ${device.friendlyName}, ${if (isNewDevice) "new" else "existing"})")

        // If device is active again after warnings, clear warning state
        resetWarningState()

        // Notify listener if this is a new device
        if (isNewDevice) {
            notifyDeviceConnected(device)
        }
    }

    /**
     * Explicitly remove a device from tracking.
     *
     * @param deviceId Device identifier
     */
    fun removeDevice(deviceId: String) {
        val entry = devices.remove(deviceId)
        if (entry != null) {
            Logger.d(TAG, "[RMV] ($deviceId ${entry.device.friendlyName})")
            notifyDeviceDisconnected(entry.device)
        }
    }

    /**
     * Get all currently connected devices.
     *
     * @return List of connected devices
     */
    fun getConnectedDevices(): List<Device> = devices.values.map { it.device }

    /**
     * Get count of currently tracked devices.
     *
     * @return Number of tracked devices
     */
    fun getDeviceCount(): Int = devices.size

    /**
     * Check if a specific device is currently tracked.
     *
     * @param deviceId Device identifier
     * @return true if device is tracked
     */
    fun hasDevice(deviceId: String): Boolean = devices.containsKey(deviceId)

    /**
     * Check if any devices are currently connected.
     *
     * @return true if at least one device is connected
     */
    fun hasConnectedDevices(): Boolean = devices.isNotEmpty()

    // MARK: - Private Methods

    /**
     * Perform periodic presence check.
     * - Check if we should send warning checks
     * - Remove devices that have been inactive for too long
     */
    private fun performPresenceCheck() {
        if (!isStarted || devices.isEmpty()) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val devicesToRemove = LinkedHashMap<String, DeviceEntry>()
        var shouldSendWarning = false

        // Removal is checked first, so a device due for removal never also triggers a warning. One
        // warning notification covers all devices that crossed a threshold in this pass.
        for ((deviceId, deviceEntry) in devices) {
            val inactiveTime = currentTime - deviceEntry.lastActivityTime

            if (inactiveTime >= config.removalTimeoutMs) {
                // Inactive for too long - remove the device
                devicesToRemove[deviceId] = deviceEntry
                // Integer division truncates, for example 95500 ms is logged as 95s.
                Logger.d(TAG, "Device $deviceId inactive for ${inactiveTime / 1000}s - removing")
            } else if (shouldSendWarningCheck(inactiveTime)) {
                shouldSendWarning = true
            }
        }

        // Remove inactive devices
        for ((deviceId, entry) in devicesToRemove) {
            // Removing only the entry the scan saw means a device already taken out by
            // removeDevice() is not reported disconnected twice, and one that reported activity
            // since stays.
            if (devices.remove(deviceId, entry)) {
                notifyDeviceDisconnected(entry.device)
            }
        }

        // Send warning checks if needed
        if (shouldSendWarning) {
            notifyWarningCheck()
        }
    }

    /**
     * Determine if we should send a warning check based on elapsed inactive time.
     *
     * @param inactiveTime Time since last activity in milliseconds
     * @return true if warning check should be sent
     */
    private fun shouldSendWarningCheck(inactiveTime: Long): Boolean =
        when {
            // Checked before the first warning, so a device already past the second timeout only
            // sets secondWarningSent on this pass. With both flags clear, it sets firstWarningSent
            // on the next pass and another warning goes out.
            inactiveTime >= config.secondWarningTimeoutMs && !secondWarningSent -> {
                secondWarningSent = true
                true
            }
            inactiveTime >= config.firstWarningTimeoutMs && !firstWarningSent -> {
                firstWarningSent = true
                true
            }
            else -> false
        }

    /**
     * Reset warning state (after device activity or when monitoring stops).
     */
    private fun resetWarningState() {
        firstWarningSent = false
        secondWarningSent = false
    }

    /**
     * Notify listener of warning check.
     */
    private fun notifyWarningCheck() {
        Logger.d(TAG, "[NTFY] Warning check (first: $firstWarningSent, second: $secondWarningSent)")
        // Call on main thread
        Handler(Looper.getMainLooper()).post {
            listener.onWarningCheck()
        }
    }

    /**
     * Notify listener of device connection.
     */
    private fun notifyDeviceConnected(device: Device) {
        Logger.d(TAG, "[NTFY] Connected (${device.deviceId}, ${device.friendlyName})")
        // Call on main thread
        Handler(Looper.getMainLooper()).post {
            listener.onDeviceConnected(device)
        }
    }

    /**
     * Notify listener of device disconnection.
     */
    private fun notifyDeviceDisconnected(device: Device) {
        Logger.d(TAG, "[NTFY] Disconnected (${device.deviceId}, ${device.friendlyName})")
        // Call on main thread
        Handler(Looper.getMainLooper()).post {
            listener.onDeviceDisconnected(device)
        }
    }
}
