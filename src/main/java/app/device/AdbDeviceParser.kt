package app.device

/** Reads the device lines of `adb devices`. */
object AdbDeviceParser {
    data class Entry(val serial: String, val state: String)

    // Skips the "List of devices attached" header and the "* daemon ..." lines.
    fun parseDevices(output: String): List<Entry> = output.lines()
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 2 && it[0] != "List" && !it[0].startsWith("*") }
        .map { Entry(it[0], it[1]) }
}
