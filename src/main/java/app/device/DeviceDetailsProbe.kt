/*
 * Reads a connected device's Android version, SDK, model, manufacturer, ABI and screen resolution
 * through one adb shell command, and caches the results per serial. detect returns cached details
 * unless forceRefresh is set; otherwise probeDetails runs the script and parses its KEY=value
 * lines and its "size:" line. Only results that have both a version and a resolution are cached.
 * retainSerials drops cache entries for serials not in the given set.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap

class DeviceDetailsProbe(
    private val adbClient: CommandExecutor
) {

    private val deviceCache = ConcurrentHashMap<String, ConnectedDevice>()

    fun retainSerials(serials: Set<String>) {
        deviceCache.keys.retainAll(serials)
    }

    fun detect(device: ConnectedDevice, forceRefresh: Boolean): ConnectedDevice {
        if (!forceRefresh) {
            // Cached details are copied onto the incoming device, so that device's other fields
            // are kept.
            deviceCache[device.serial]?.let { return device.mergeDetails(it) }
        }
        // When the probe fails, the original device is returned unchanged and nothing is cached.
        val detected = probeDetails(device) ?: return device
        // Partial results are returned but not stored, so the next call probes the device again.
        if (detected.androidVersion != null && detected.displayResolution != null) {
            deviceCache[device.serial] = detected
        }
        return detected
    }

    private fun ConnectedDevice.mergeDetails(details: ConnectedDevice): ConnectedDevice = copy(
        androidVersion = details.androidVersion,
        androidSdk = details.androidSdk,
        model = details.model,
        manufacturer = details.manufacturer,
        displayResolution = details.displayResolution,
        abi = details.abi
    )

    private fun probeDetails(device: ConnectedDevice): ConnectedDevice? = try {
        // Collects all properties and the display size in a single shell call.
        val output = adbClient.runCommand(device.serial, "shell", probeScript)
        val fields = output.lines().mapNotNull { line ->
            val separator = line.indexOf('=')
            // A separator above zero skips lines with no '=' or with an empty key; for example,
            // "SDK=34" becomes "SDK" to "34". For duplicate keys, toMap keeps the last one.
            if (separator > 0) line.substring(0, separator).trim() to line.substring(separator + 1).trim()
            else null
        }.toMap()
        // This picks the wm size output line, such as "Physical size: 1080x2400". The resolution
        // is the first match of ResolutionPattern's regex in that line.
        val sizeLine = output.lines().firstOrNull { it.contains("size:", ignoreCase = true) }
        device.copy(
            androidVersion = fields["RELEASE"]?.takeIf(String::isNotBlank),
            androidSdk = fields["SDK"]?.takeIf(String::isNotBlank),
            model = fields["MODEL"]?.takeIf(String::isNotBlank),
            manufacturer = fields["MFR"]?.takeIf(String::isNotBlank),
            abi = fields["ABI"]?.takeIf(String::isNotBlank),
            displayResolution = sizeLine?.let { ResolutionPattern.getResolutionRegex().find(it)?.value }
        )
    } catch (error: Exception) {
        AppLogger.w("AndroidDeviceDetails", "details of ${device.serial} FAILED: ${error.message}")
        null
    }

    companion object {
        /**
         * ${'$'} writes a literal $, so the device shell, not Kotlin, performs each getprop
         * substitution.
         */
        private val probeScript = """
            echo RELEASE=${'$'}(getprop ro.build.version.release)
            echo SDK=${'$'}(getprop ro.build.version.sdk)
            echo MODEL=${'$'}(getprop ro.product.model)
            echo MFR=${'$'}(getprop ro.product.manufacturer)
            echo ABI=${'$'}(getprop ro.product.cpu.abi)
            wm size
        """.trimIndent()
    }
}
