package ge.devtool.app.model

import kotlinx.serialization.json.Json

enum class DevicePlatform { ANDROID, IOS }

data class ConnectedDevice(
    val serial: String,
    val state: String,
    val platform: DevicePlatform,
    val name: String? = null,
    val avdName: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    val androidVersion: String? = null,
    val androidSdk: String? = null,
    val displayResolution: String? = null,
    val abi: String? = null,
    val version: String? = null,
    val release: String? = null,
    val isEmulator: Boolean = false,
) {
    /** `device` from adb, `Booted` from simctl, `connected` from devicectl. */
    val isOnline: Boolean get() = state == "device" || state == "Booted" || state == "connected"
}

/** Reads the JSON that the platform tools print. */
val wireJson = Json { ignoreUnknownKeys = true }
