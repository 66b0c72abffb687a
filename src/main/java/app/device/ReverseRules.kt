package app.device

import ge.devtool.app.storage.ConfigStore
import ge.devtool.app.util.AdbCommandRunner
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Reads `adb reverse --list` lines such as `UsbFfs tcp:27080 tcp:27081`. */
object ReverseOutputParser {
    /** The local port that `tcp:[devicePort]` on the device leads to, or null. */
    fun parse(lines: List<String>, devicePort: Int): Int? = lines.firstNotNullOfOrNull { line ->
        val words = line.trim().split(Regex("\\s+"))
        val at = words.indexOf("tcp:$devicePort")
        words.getOrNull(at + 1)?.takeIf { at >= 0 }?.removePrefix("tcp:")?.toIntOrNull()
    }
}

/** The local ports set for devices in `reverse_ports.json` (serial to port). */
object ReverseRules {
    private fun ports(): Map<String, Int> =
        ConfigStore("reverse_ports.json", MapSerializer(String.serializer(), Int.serializer()), emptyMap())
            .apply { load() }.state.value

    fun currentPort(serial: String): Int? = ports()[serial]

    fun isKnownPort(port: Int): Boolean = port in ports().values

    fun clearReverse(serial: String) {
        AdbCommandRunner.execute(serial, "reverse", "--remove", "tcp:27080")
    }
}
