/*
 * Keeps one JSON-serialized value in memory as a state flow. load fills it from the file, and each
 * save writes it back on a background IO scope.
 */
package ge.devtool.app.storage

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** A JSON settings file in the data folder. */
class ConfigStore<T>(fileName: String, private val serializer: KSerializer<T>, default: T) {
    private val file = File(AppFlavor.dataDir(), fileName)
    private val writeLock = Mutex()
    private val writer = CoroutineScope(Dispatchers.IO)
    private val _state = MutableStateFlow(default)
    val state: StateFlow<T> = _state.asStateFlow()

    fun load() {
        // The state is replaced only when the file exists, and a decode failure throws to the
        // caller.
        if (file.exists()) _state.value = Json.decodeFromString(serializer, file.readText())
    }

    fun saveAsync(value: T) {
        _state.value = value
        // Each write takes the newest state, so the file ends with the last value saved.
        writer.launch {
            // The mutex keeps two launched writes from overlapping on the same file.
            writeLock.withLock {
                file.parentFile.mkdirs()
                file.writeText(Json.encodeToString(serializer, state.value))
            }
        }
    }
}
