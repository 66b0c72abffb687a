/*
 * Starts the device layer as a caller does, prints what the first poll found and ends.
 */
package app.device

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

fun main() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val manager = DeviceManager(scope, persistSelection = true)
    manager.restoreSelection()
    // An empty list may never change, so the wait ends after a while; a poll that finds online
    // devices has also picked one.
    withTimeoutOrNull(15.seconds) {
        combine(manager.devices, manager.sessions, manager.selectedDevice) { devices, missing, selected ->
            missing.isNotEmpty() || devices.isNotEmpty() && (selected != null || devices.none { it.isOnline })
        }.first { it }
    }
    for (d in manager.devices.value) {
        val versions = listOfNotNull(d.androidVersion?.let { "Android $it" }, d.androidSdk?.let { "SDK $it" }, d.release)
        println("${d.serial}\t${d.state}\t${d.platform}\t${d.name ?: d.model ?: "-"}\t${versions.joinToString(" ").ifEmpty { "-" }}\t${d.displayResolution ?: "-"}")
    }
    println("selected: ${manager.selectedDevice.value?.serial ?: "none"}")
    println("missing tools: ${manager.sessions.value.joinToString().ifEmpty { "none" }}")
    scope.cancel()
}
