/*
 * Gives the simctl words that list simulators as JSON, and turns that JSON into one flat entry per
 * simulator, each tagged with its runtime key.
 */
package app.device

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SimctlArgs {
    /** The words after `xcrun` that list the simulators as JSON. */
    fun arguments(): List<String> = listOf("simctl", "list", "devices", "-j")
}

data class SimulatorEntry(
    val runtime: String,
    val udid: String,
    val name: String,
    val state: String,
    val isAvailable: Boolean,
)

/** Reads `simctl list devices -j`: `devices` maps a runtime id to its simulators. */
object SimulatorCatalog {
    /**
     * Returns null when the text is not JSON or has no devices object. Elements that are not
     * objects, or that have no udid, are skipped, and a runtime whose value is not an array adds
     * nothing.
     */
    fun list(json: String): List<SimulatorEntry>? {
        val devices = runCatching { wireJson.parseToJsonElement(json).jsonObject["devices"] as? JsonObject }
            .getOrNull() ?: return null
        return devices.flatMap { (runtime, simulators) ->
            (simulators as? JsonArray).orEmpty().mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                fun text(key: String) = obj[key]?.jsonPrimitive?.contentOrNull
                // A missing name or state becomes an empty string, and isAvailable is true only
                // for a JSON true.
                SimulatorEntry(
                    runtime = runtime,
                    udid = text("udid") ?: return@mapNotNull null,
                    name = text("name").orEmpty(),
                    state = text("state").orEmpty(),
                    isAvailable = obj["isAvailable"]?.jsonPrimitive?.booleanOrNull == true,
                )
            }
        }
    }
}
