/*
 * Turns two kinds of JSON into ConnectedDevice lists. Simulator JSON is parsed by
 * SimulatorCatalog, and only available entries with a readable iOS version are kept. Device-list
 * output is trimmed to its JSON object, then each object under result.devices is mapped. Unusable
 * device entries are skipped rather than failing the whole list.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object IosDeviceListParser {

    fun listSimulators(json: String): List<ConnectedDevice> =
        SimulatorCatalog.list(json).orEmpty().mapNotNull { it.toConnectedDeviceOrNull() }

    fun parseDeviceList(json: String): List<ConnectedDevice> {
        val root = extractJsonObject(json) ?: return emptyList()
        // A missing or wrongly typed result or devices field gives an empty list, not an error.
        val devicesArray = (root["result"] as? JsonObject)?.get("devices") as? JsonArray ?: return emptyList()
        return devicesArray.mapNotNull { element ->
            (element as? JsonObject)?.let { obj -> jsonToDevice(obj) }
        }
    }

    // The tool output may carry extra text around the JSON object.
    private fun extractJsonObject(output: String): JsonObject? {
        // Slices from the first '{' to the last '}', so "log {…} done" yields "{…}"; two separate
        // objects would be sliced together and fail to parse.
        val start = output.indexOf('{')
        val end = output.lastIndexOf('}')
        if (start < 0 || end < start) return null
        return try {
            wireJson.parseToJsonElement(output.substring(start, end + 1)).jsonObject
        } catch (e: Exception) {
            // Parse failures are logged and reported as null, which the caller turns into an empty
            // list.
            AppLogger.e("IosDeviceListParser", "Device list is not JSON: ${e.message}", e)
            null
        }
    }

    private fun SimulatorEntry.toConnectedDeviceOrNull(): ConnectedDevice? {
        // Unavailable simulators and runtimes outside this prefix are dropped, as are runtimes the
        // version regex cannot match.
        if (!isAvailable || !runtime.startsWith("com.apple.CoreSimulator.SimRuntime.")) return null
        val versionMatch = IosVersionPattern.getIosVersionRegex().find(runtime) ?: return null
        // Dashes become dots, so a captured "17-2" yields version "17.2".
        val platformVersion = versionMatch.groupValues[1].replace("-", ".")
        return ConnectedDevice(
            serial = udid,
            state = state,
            platform = DevicePlatform.IOS,
            model = name,
            manufacturer = "Apple",
            version = platformVersion,
            release = "iOS $platformVersion",
            isEmulator = true,
        )
    }

    private fun jsonToDevice(obj: JsonObject): ConnectedDevice? {
        // Entries without a string identifier are dropped, since it becomes the serial.
        val identifier = obj["identifier"]?.stringOrNull() ?: return null
        val connectionProperties = obj["connectionProperties"] as? JsonObject
        val deviceProperties = obj["deviceProperties"] as? JsonObject
        val name = deviceProperties?.get("name")?.stringOrNull() ?: "Unknown"
        val hardwareProperties = obj["hardwareProperties"] as? JsonObject
        // Because this defaults to "iPhone", the device name is used as model only when
        // marketingName is present but blank.
        val marketingName = hardwareProperties?.get("marketingName")?.stringOrNull() ?: "iPhone"
        val tunnelState = connectionProperties?.get("tunnelState")?.stringOrNull()
        val transportType = connectionProperties?.get("transportType")?.stringOrNull()
        // A device counts as connected when its tunnel is up or it is attached by cable.
        val connected = tunnelState == "connected" || transportType == "wired"
        return ConnectedDevice(
            serial = identifier,
            state = if (connected) "connected" else "offline",
            platform = DevicePlatform.IOS,
            model = marketingName.ifBlank { name },
            manufacturer = "Apple",
        )
    }

    /**
     * Numbers, booleans and JSON null give null.
     */
    private fun JsonElement.stringOrNull(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
