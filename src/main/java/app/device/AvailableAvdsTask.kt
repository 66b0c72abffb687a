/*
 * Wraps the source's AVD lookup as a suspend function of a coroutine scope. The device list and
 * refresh flag pass through unchanged, and the scope goes unused.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope

/** Runs [SystemDeviceSource.availableAvdsFor] for the given devices. */
internal class AvailableAvdsTask(
    private val source: SystemDeviceSource,
    private val devices: List<ConnectedDevice>,
    private val refresh: Boolean,
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> = source.availableAvdsFor(devices, refresh)
}
