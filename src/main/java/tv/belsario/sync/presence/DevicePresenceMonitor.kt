package tv.belsario.sync.presence

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import tv.belsario.utils.Logger

/**
 * Monitors device connectivity and presence for sync sessions.
 * Tracks device activity and triggers callbacks when devices connect, disconnect, or should be warned.
 * Shared state is kept in ConcurrentHashMap and copy-on-write sets.
 */
class DevicePresenceMonitor(
    private val config: PresenceConfig = PresenceConfig.createDefault(),
    private var scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
) {

    companion object {
        private const val TAG = "DevicePresenceMonitor"
    }

    /**
     * Interface for device presence event callbacks.
     * Implement this interface to receive notifications about device presence changes.
     */
    interface PresenceCallback {
        /**
         * Called when a device is removed from tracking.
         *
         * @param device The device that was disconnected
         */
        fun onDeviceDisconnected(device: Device)

        /**
         * Called when a new device connects.
         *
         * @param device The device that connected
         */
        fun onDeviceConnected(device: Device)
    }

    /**
     * Interface for warning check callbacks.
     * Called when an inactivity warning threshold is reached.
     */
    fun interface WarningCallback {
        /**
         * Called when a warning check should be performed.
         */
        fun onWarningCheck()
    }

    // Thread-safe data structures
    private val devices = ConcurrentHashMap<String, DeviceEntry>()
    private val callbacks = CopyOnWriteArraySet<PresenceCallback>()
    private val warningCallbacks = CopyOnWriteArraySet<WarningCallback>()

    // Scheduling
    private var presenceCheckTask: ScheduledFuture<*>? = null
    @Volatile
    private var isStarted = false

    // Warning state tracking per monitoring cycle
    @Volatile
    private var firstWarningSent = false
    /**
     * One pair of flags covers the whole monitor, not each device. Once a warning level fires, no
     * other device can fire it again until some device reports activity.
     */
    @Volatile
    private var secondWarningSent = false

    /**
     * Internal class to track device state with timestamp
     */
    private data class DeviceEntry(
        val device: Device,
        val lastActivityTime: Long
    )

    /**
     * Starts the presence monitoring service.
     * This will begin periodic checks for device timeouts and trigger appropriate callbacks.
     */
    @Synchronized
    fun start() {
        if (isStarted) {
            Logger.w(TAG, "Monitor already started")
            return
        }

        Logger.d(TAG, "[STRT]")
        /**
         * Checks use a fixed delay. The first runs one checkIntervalMs after start, and each next
         * one that long after the previous finishes, so checks never overlap. If a check throws,
         * for example from a callback, the executor runs no further checks.
         */
        isStarted = true

        // stop() shut the scheduler down: a start after it gets a new one
        if (scheduler.isShutdown) {
            scheduler = Executors.newSingleThreadScheduledExecutor()
        }

        // Schedule periodic presence checks
        presenceCheckTask = scheduler.scheduleWithFixedDelay(
            { performPresenceCheck() },
            config.checkIntervalMs,
            config.checkIntervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Stops the presence monitoring service.
     * This will cancel all scheduled tasks and clear device tracking.
     */
    @Synchronized
    fun stop() {
        if (!isStarted) {
            return
        }

        Logger.d(TAG, "[STOP]")
        isStarted = false

        // Cancel scheduled task
        presenceCheckTask?.cancel(false)
        presenceCheckTask = null

        // Clear all devices and notify disconnections
        val allDevices = devices.values.toList()
        // The snapshot is taken before clearing, so every tracked device still gets a disconnect
        // callback while listeners already see an empty map.
        devices.clear()

        for (entry in allDevices) {
            notifyDeviceDisconnected(entry.device)
        }

        // Reset warning state
        resetWarningState()

        // Shutdown scheduler
        scheduler.shutdown()
    }

    /**
     * Updates or adds a device as active.
     * This marks the device as recently active and resets its presence timer.
     *
     * @param deviceId The unique device identifier
     * @param device The device information
     */
    fun updateDevice(deviceId: String, device: Device) {
        // Updates that arrive before start or after stop are dropped, not queued.
        if (!isStarted) {
            Logger.w(TAG, "Monitor not started - ignoring device update")
            return
        }

        // Update device entry with current timestamp
        val currentTime = System.currentTimeMillis()
        val entry = DeviceEntry(device, currentTime)
        // Replacing the entry refreshes the timer and keeps the newest metadata. A later update
        // for a known id fires no connected callback; the put tells which update came first.
        val existingEntry = devices.put(deviceId, entry)
        val isNewDevice = existingEntry == null

        Logger.v(TAG, "[UPDT] ($deviceId, ${device.friendlyName}, ${if (isNewDevice) "new" else "existing"})")

        // Reset warning state when any activity is detected
        resetWarningState()

        // Notify connection for new devices
        if (isNewDevice) {
            // This runs after the put, so listeners already see the device through hasDevice.
            notifyDeviceConnected(device)
        }
    }

    /**
     * Removes a device from presence tracking.
     * This will trigger disconnection callbacks if the device was being tracked.
     *
     * @param deviceId The device identifier to remove
     */
    fun removeDevice(deviceId: String) {
        // A null result means the id was unknown or already removed, so repeated removals notify
        // nothing. This works whether or not the monitor is started.
        val entry = devices.remove(deviceId)
        if (entry != null) {
            Logger.d(TAG, "[RMV] ($deviceId ${entry.device.friendlyName})")
            notifyDeviceDisconnected(entry.device)
        }
    }

    /**
     * Gets list of currently connected devices.
     *
     * @return A snapshot list of currently tracked devices
     */
    val connectedDevices: List<Device>
        get() = devices.values.map { it.device }

    /**
     * Gets the current device count.
     *
     * @return The number of connected devices
     */
    val deviceCount: Int
        get() = devices.size

    /**
     * Checks if a specific device is being tracked.
     *
     * @param deviceId The device identifier to check
     * @return true if the device is being tracked, false otherwise
     */
    fun hasDevice(deviceId: String): Boolean {
        return devices.containsKey(deviceId)
    }

    /**
     * Checks if there are any connected devices.
     *
     * @return true if there is at least one connected device, false otherwise
     */
    fun hasConnectedDevices(): Boolean {
        return devices.isNotEmpty()
    }

    /**
     * Adds a presence callback to receive device presence notifications.
     *
     * @param callback The callback to add
     */
    fun addCallback(callback: PresenceCallback) {
        callbacks.add(callback)
    }

    /**
     * Removes a presence callback.
     *
     * @param callback The callback to remove
     */
    fun removeCallback(callback: PresenceCallback) {
        callbacks.remove(callback)
    }

    /**
     * Adds a warning callback to receive warning check notifications.
     *
     * @param callback The warning callback to add
     */
    fun addWarningCallback(callback: WarningCallback) {
        warningCallbacks.add(callback)
    }

    /**
     * Removes a warning callback.
     *
     * @param callback The warning callback to remove
     */
    fun removeWarningCallback(callback: WarningCallback) {
        warningCallbacks.remove(callback)
    }

    /**
     * Performs the periodic presence check.
     * Checks for device timeouts and triggers appropriate callbacks.
     */
    private fun performPresenceCheck() {
        if (!isStarted || devices.isEmpty()) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val devicesToRemove = mutableMapOf<String, DeviceEntry>()
        var shouldSendWarning = false

        for ((deviceId, deviceEntry) in devices) {
            // This is wall-clock age. For example, last activity 10000 and now 45000 give 35000
            // ms.
            val inactiveTime = currentTime - deviceEntry.lastActivityTime

            // Removal takes precedence. A device past removalTimeoutMs never reaches
            // shouldSendWarningCheck, so it neither sets nor consumes a warning flag.
            when {
                // Device should be removed
                inactiveTime >= config.removalTimeoutMs -> {
                    devicesToRemove[deviceId] = deviceEntry
                    Logger.d(TAG, "Device $deviceId inactive for ${inactiveTime / 1000}s - removing")
                }

                // Device should trigger warning check
                shouldSendWarningCheck(inactiveTime) -> {
                    // There is no break, so the scan continues and every expired device is still
                    // collected.
                    shouldSendWarning = true
                }
            }
        }

        // Remove inactive devices
        for ((deviceId, entry) in devicesToRemove) {
            // Only the entry the scan saw is removed: none if removeDevice or stop took it
            // meanwhile, which avoids a second disconnect callback, and none if the device
            // reported activity since.
            if (devices.remove(deviceId, entry)) {
                notifyDeviceDisconnected(entry.device)
            }
        }

        // Send warning check if any device reached a warning threshold not yet sent for this cycle
        if (shouldSendWarning) {
            // At most one warning notification is sent per pass, however many devices crossed a
            // threshold.
            notifyWarningCheck()
        }
    }

    /**
     * Checks if we should send a warning check based on the inactivity timeouts.
     *
     * @param inactiveTime Time since last activity in milliseconds
     * @return true if warning check should be sent, false otherwise
     */
    private fun shouldSendWarningCheck(inactiveTime: Long): Boolean {
        // The second level is tested first. With first=30000 and second=60000, a device first seen
        // at 65000 ms sets only secondWarningSent. On the next pass, if it is still inactive, it
        // sets the first flag and warns again.
        return when {
            // Second warning at longer timeout
            inactiveTime >= config.secondWarningTimeoutMs && !secondWarningSent -> {
                secondWarningSent = true
                true
            }
            // First warning at shorter timeout
            inactiveTime >= config.firstWarningTimeoutMs && !firstWarningSent -> {
                firstWarningSent = true
                true
            }
            else -> false
        }
    }

    /**
     * Resets the warning state for a new cycle of device activity.
     */
    private fun resetWarningState() {
        // This is called on activity from any device, so one active device re-arms both warnings
        // for all devices.
        firstWarningSent = false
        secondWarningSent = false
    }

    // Notification methods

    private fun notifyDeviceConnected(device: Device) {
        Logger.d(TAG, "[NTFY] Connected (${device.deviceId}, ${device.friendlyName})")
        // Callbacks run on the calling thread: the updater's, stop's, or the scheduler's for
        // timeouts.
        for (callback in callbacks) {
            callback.onDeviceConnected(device)
        }
    }

    private fun notifyDeviceDisconnected(device: Device) {
        Logger.d(TAG, "[NTFY] Disconnected (${device.deviceId}, ${device.friendlyName})")
        for (callback in callbacks) {
            callback.onDeviceDisconnected(device)
        }
    }

    private fun notifyWarningCheck() {
        Logger.d(TAG, "[NTFY] Warning check (first: $firstWarningSent, second: $secondWarningSent)")
        for (callback in warningCallbacks) {
            callback.onWarningCheck()
        }
    }
}
