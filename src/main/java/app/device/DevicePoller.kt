/*
 * Fetches the connected-device list, either on a fixed loop or on demand, and publishes it into
 * state flows owned by the caller. Each fetch takes a sequence number under one lock. Only a fetch
 * no older than the last published one writes the list, updates the selection and reports online
 * Android devices. Interactive requests are counted, so the scanning flag stays true until the last
 * one ends.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// keeps track of the list of devices and edits its state accordingly.
internal class DevicePoller(
    private val scope: CoroutineScope,
    private val devicesState: MutableStateFlow<List<ConnectedDevice>>,
    private val scanningState: MutableStateFlow<Boolean>,
    private val selectedState: MutableStateFlow<ConnectedDevice?>,
    private val sampler: DeviceLister,
    private val interval: Duration = 5.seconds,
    private val onAndroidOnline: (String) -> Unit,
    private val selectedSerialProvider: () -> String? = { null },
) {
    private val lock = Any()
    // seq numbers fetches as they start, and lastApplied is the highest number already published.
    private var seq = 0L
    private var lastApplied = 0L
    private var activeRequests = 0

    fun startPolling() {
        // Each pass waits interval after its fetch finishes, so with a 2-second fetch, passes
        // start 7 seconds apart. The loop ends when scope is cancelled.
        scope.launch {
            while (isActive) {
                fetchDevices(interactive = false)
                delay(interval)
            }
        }
    }

    // With two overlapping calls, the counter goes 1, 2, then 1 after the first ends, so the flag
    // turns false only when both are done. The finally block keeps the count right if the fetch
    // throws or is cancelled.
    fun runRequest() {
        scope.launch {
            synchronized(lock) {
                activeRequests += 1
                scanningState.value = true
            }
            try {
                fetchDevices(interactive = true)
            } finally {
                synchronized(lock) {
                    activeRequests -= 1
                    scanningState.value = activeRequests > 0
                }
            }
        }
    }

    private suspend fun fetchDevices(interactive: Boolean) {
        val fetchSeq = synchronized(lock) { ++seq }
        val devices = sampler.listConnectedDevices(interactive)
        synchronized(lock) {
            // only newer responses can write the list
            if (fetchSeq < lastApplied) return
            lastApplied = fetchSeq
            devicesState.value = devices
            updateSelection(devices)
        }
        notifyAndroidOnline(devices)
    }

    private fun notifyAndroidOnline(devices: List<ConnectedDevice>) {
        devices
            .filter { it.platform == DevicePlatform.ANDROID && it.isOnline }
            .forEach { onAndroidOnline(it.serial) }
    }

    // saved device > device already selected (if there is any) > first online device > null (if no device is online)
    private fun updateSelection(
        devices: List<ConnectedDevice>,
    ) {
        val online = devices.filter { it.isOnline }
        // A saved serial counts only when that device is online, otherwise it is null and the
        // fallback decides. For example, if saved A is offline and current B is online, B stays
        // selected.
        val saved = selectedSerialProvider()?.let { serial ->
            online.firstOrNull { it.serial == serial }
        }
        // selectDevice writes the selection without this lock, so compareAndSet retries with the
        // fresh value if it changed between read and write.
        while (true) {
            val current = selectedState.value
            val fallback = current?.let { cur -> online.firstOrNull { it.serial == cur.serial } }
                ?: online.firstOrNull()
            val next = saved ?: fallback
            if (selectedState.compareAndSet(current, next)) return
        }
    }
}
