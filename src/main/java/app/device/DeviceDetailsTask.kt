package app.device

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope

/** Probes a single device if it is online; offline devices are returned unchanged. */
internal class DeviceDetailsTask(
    private val device: ConnectedDevice,
    private val source: SystemDeviceSource,
    private val refresh: Boolean,
) : suspend (CoroutineScope) -> ConnectedDevice {
    override suspend fun invoke(scope: CoroutineScope): ConnectedDevice =
        if (device.isOnline) source.detailsProbe.detect(device, refresh) else device
}
