/*
 * Wraps the source's iOS simulator fetch as a suspend function of a coroutine scope, which it
 * ignores.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope

/** Runs [SystemDeviceSource.fetchIosSimulators]. */
internal class IosSimulatorsTask(private val source: SystemDeviceSource) : suspend (CoroutineScope) -> List<ConnectedDevice> {
    override suspend fun invoke(scope: CoroutineScope): List<ConnectedDevice> = source.fetchIosSimulators()
}
