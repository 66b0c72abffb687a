/*
 * Wraps the source's fetch of physical iOS devices as a suspend function of a coroutine scope,
 * which it ignores.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope

/** Runs [SystemDeviceSource.fetchIosPhysicalDevices]. */
internal class IosPhysicalDevicesTask(private val source: SystemDeviceSource) : suspend (CoroutineScope) -> List<ConnectedDevice> {
    override suspend fun invoke(scope: CoroutineScope): List<ConnectedDevice> = source.fetchIosPhysicalDevices()
}
