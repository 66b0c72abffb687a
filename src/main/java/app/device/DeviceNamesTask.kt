/*
 * Splits devices into emulators and others, and looks up each emulator's AVD name concurrently. It
 * then adds a Shutdown placeholder for every listed AVD that no running emulator claims.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Merges probed devices with AVD names and offline emulator placeholders. */
internal class DeviceNamesTask(
    private val devices: List<ConnectedDevice>,
    private val source: SystemDeviceSource,
    private val avdNames: List<String>,
) : suspend (CoroutineScope) -> List<ConnectedDevice> {
    override suspend fun invoke(scope: CoroutineScope): List<ConnectedDevice> {
        val (emulators, physical) = devices.partition { it.serial.startsWith("emulator-") }

        // Keeps cache entries only for the serials of emulators that are online now.
        source.avdNameCache.keys.retainAll(emulators.filter { it.isOnline }.mapTo(HashSet()) { it.serial })

        // The lookups run in parallel in the caller's scope, and awaitAll throws if any one of
        // them fails.
        val avdNameByDevice = emulators
            .map { device -> scope.async { device to source.avdNameOf(device) } }
            .awaitAll()
            .toMap()
        val withAvdNames = emulators.map { device -> device.copy(avdName = avdNameByDevice[device]) }

        val usedAvdNames = avdNameByDevice.values.filterNotNull().toSet()
        // Example: AVDs Pixel_8_API_35 and Pixel_Tablet_API_34, with emulator-5554 named
        // Pixel_8_API_35, give one placeholder with serial avd:Pixel_Tablet_API_34 and name Pixel
        // Tablet API 34.
        val offlineAvds = avdNames
            .filter { it !in usedAvdNames }
            .map { name ->
                ConnectedDevice(
                    serial = "avd:$name",
                    state = "Shutdown",
                    platform = DevicePlatform.ANDROID,
                    name = name.replace('_', ' '),
                    avdName = name,
                )
            }

        return physical + withAvdNames + offlineAvds
    }
}
