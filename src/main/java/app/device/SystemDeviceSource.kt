/*
 * Collects the devices visible to this host: Android devices and their AVD names through adb and
 * the emulator tool, plus iOS simulators and physical devices through xcrun on macOS hosts.
 * listConnectedDevices fans this work out on the IO dispatcher and joins the results into one
 * list. The fetch methods catch their own exceptions and return empty or null results instead. On
 * a failure they log each distinct message once and update the shared missingTools flow, so
 * callers can tell when adb or Xcode is absent. AVD names and the AVD list are cached between
 * calls.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * missingTools is shared with the caller; this class only adds or removes ADB_MISSING and
 * XCODE_MISSING in it.
 */
class SystemDeviceSource(
    internal val missingTools: MutableStateFlow<Set<MissingTool>>,
    internal val runner: CommandExecutor = AdbCommands,
    internal val isMacHost: Boolean = HostOs.isMac(),
) : DeviceLister {

    /**
     * Maps a serial to its AVD name; entries are only ever added, by avdNameOf.
     */
    internal val avdNameCache = ConcurrentHashMap<String, String>()
    /**
     * Holds the last failure message per tag ("adb", "avds", "simctl") so logFailureOnce can
     * suppress repeats.
     */
    private val errorLog = ConcurrentHashMap<String, String>()

    internal val detailsProbe = DeviceDetailsProbe(runner)

    /**
     * The set of "serial state" keys paired with the AVD list fetched for it.
     */
    @Volatile private var lastDeviceSummary: Pair<Set<String>, List<String>>? = null

    // Serializes listConnectedDevices().
    private val lock = Mutex()

    /**
     * The lock is held for the whole call, so overlapping refreshes queue instead of running adb
     * twice at once.
     */
    override suspend fun listConnectedDevices(refresh: Boolean): List<ConnectedDevice> = lock.withLock {
        withContext(Dispatchers.IO) {
            // The iOS tasks start before the blocking adb listing so they overlap with it; the AVD
            // and details tasks need that listing, so they start after it.
            val iosDeferred = async(block = IosSimulatorsTask(this@SystemDeviceSource))
            val iosPhysicalDeferred = async(block = IosPhysicalDevicesTask(this@SystemDeviceSource))
            val androidDevices = fetchAdbDevices()
            val availableDeferred = async(block = AvailableAvdsTask(this@SystemDeviceSource, androidDevices, refresh))
            val androidDetails = androidDevices.map { device ->
                async(block = DeviceDetailsTask(device, this@SystemDeviceSource, refresh))
            }.awaitAll()
            val resolvedAndroid = resolveDeviceNames(androidDetails, availableDeferred.await())
            // Android devices come first, then simulators, then physical iOS devices.
            resolvedAndroid + iosDeferred.await() + iosPhysicalDeferred.await()
        }
    }

    // Reuses the cached AVD list while the set of adb devices and their states is unchanged.
    internal fun availableAvdsFor(devices: List<ConnectedDevice>, refresh: Boolean): List<String> {
        // For example, emulator-5554 in state device and R58 in state unauthorized give
        // {"emulator-5554 device", "R58 unauthorized"}; it is a set, so device order does not
        // matter.
        val key = devices.mapTo(HashSet()) { "${it.serial} ${it.state}" }
        if (!refresh) lastDeviceSummary?.takeIf { it.first == key }?.let { return it.second }
        // A failed fetch returns null, so the cached summary is kept, an empty list is returned,
        // and the next call retries.
        return fetchAvailableAvds()?.also { lastDeviceSummary = key to it }.orEmpty()
    }

    internal suspend fun resolveDeviceNames(
        devices: List<ConnectedDevice>,
        availableAvds: List<String>,
    ): List<ConnectedDevice> = withContext(Dispatchers.IO, DeviceNamesTask(devices, this, availableAvds))

    /**
     * A name resolved while the device is not online is returned but not cached, so it is looked
     * up again on the next call.
     */
    internal fun avdNameOf(device: ConnectedDevice): String? = avdNameCache[device.serial]
        ?: resolveAvdName(device.serial)?.also {
            if (device.isOnline) avdNameCache[device.serial] = it
        }

    private fun resolveAvdName(serial: String): String? = try {
        val lines = runner.runCommand(serial, "emu", "avd", "name").lines().map { it.trim() }
        // For output "Pixel_7\nOK" this yields "Pixel_7"; a first line starting with "KO:" or
        // "error:" yields null.
        val name = lines.firstOrNull { it.isNotEmpty() && it != "OK" }
            ?.takeUnless { it.startsWith("KO:") || it.startsWith("error:") }
        AppLogger.d("SystemDeviceSource", "resolveAvdName($serial) = $name")
        name
    } catch (e: Exception) {
        AppLogger.w("SystemDeviceSource", "resolveAvdName($serial) FAILED: ${e.message}")
        null
    }

    private fun fetchAvailableAvds(): List<String>? {
        return try {
            val emulatorCmd = runner.runScript("emulator")
            val result = runner.runProcess(listOf(emulatorCmd, "-list-avds"))
            // Returning null on a non-zero exit stops availableAvdsFor from caching the result.
            if (result.exitCode != 0) {
                logFailureOnce("avds", "fetchAvailableAvds exitCode=${result.exitCode} (cmd=$emulatorCmd)")
                return null
            }
            // Clearing the tag means the next failure is logged even if its message repeats an
            // earlier one.
            clearFailure("avds")

            result.stdout.lines()
                .map { it.trim() }
                .filter {
                    // Keeps only bare AVD names, such as "Pixel_7_API_34". Blank lines, lines with
                    // a tool log prefix, lines starting with "Android" and any line containing a
                    // space are dropped.
                    it.isNotBlank() &&
                    !it.startsWith("INFO") &&
                    !it.startsWith("WARNING") &&
                    !it.startsWith("ERROR") &&
                    !it.startsWith("PANIC") &&
                    !it.startsWith("Android") &&
                    !it.contains(" ")
                }
        } catch (e: Exception) {
            logFailureOnce("avds", "fetchAvailableAvds FAILED: ${e.message}", e)
            null
        }
    }

    internal fun fetchAdbDevices(): List<ConnectedDevice> {
        return try {
            val output = runner.runCommand(null, "devices")
            val devices = AdbDeviceParser.parseDevices(output)
                .map { d -> ConnectedDevice(d.serial, d.state, DevicePlatform.ANDROID) }
            // A successful adb run proves the tool exists.
            missingTools.update { it - MissingTool.ADB_MISSING }
            clearFailure("adb")
            // Only online serials are passed, so offline or unauthorized devices are not among
            // those the probe retains.
            detailsProbe.retainSerials(devices.filter { it.isOnline }.mapTo(HashSet()) { it.serial })
            devices
        } catch (e: Exception) {
            logFailureOnce("adb", "fetchAdbDevices FAILED: ${e.message}", e)
            // "Cannot run program" is the IOException text Java gives when the executable cannot
            // be started. Other failures are only logged and leave ADB_MISSING as it was.
            val isNotFound = e.message?.contains("Cannot run program") == true
            if (isNotFound) {
                missingTools.update { it + MissingTool.ADB_MISSING }
            }
            emptyList()
        }
    }

    internal suspend fun fetchIosSimulators(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        // On non-Mac hosts xcrun is never run, and XCODE_MISSING is left untouched.
        if (!isMacHost) return@withContext emptyList()
        try {
            val result = runner.runProcess(listOf("xcrun") + SimctlArgs.arguments())

            if (result.exitCode != 0) {
                logFailureOnce("simctl", "xcrun simctl exitCode=${result.exitCode}")
                // Only output that matches the pattern marks Xcode as missing; any other non-zero
                // exit is just logged.
                if (SimctlErrorPattern.getSimctlErrorRegex().containsMatchIn(result.stdout)) {
                    missingTools.update { it + MissingTool.XCODE_MISSING }
                }
                return@withContext emptyList()
            }

            missingTools.update { it - MissingTool.XCODE_MISSING }
            clearFailure("simctl")

            IosDeviceListParser.listSimulators(result.stdout)
        } catch (e: Exception) {
            logFailureOnce("simctl", "fetchIosSimulators FAILED: ${e.message}", e)
            val isNotFound = e.message?.contains("Cannot run program") == true
            if (isNotFound) {
                missingTools.update { it + MissingTool.XCODE_MISSING }
            }
            emptyList()
        }
    }

    internal suspend fun fetchIosPhysicalDevices(): List<ConnectedDevice> = withContext(Dispatchers.IO) {
        if (!isMacHost) return@withContext emptyList()
        // The file is declared outside the try so the finally block can delete it.
        var tempFile: File? = null
        try {
            // devicectl writes its JSON to the given path, so the result is read from the file
            // rather than from stdout.
            tempFile = File.createTempFile("devicectl", ".json")
            val result = runner.runProcess(
                listOf("xcrun", "devicectl", "list", "devices", "-j", tempFile.absolutePath)
            )
            if (result.exitCode != 0 || !tempFile.exists()) {
                // Failures here are logged at debug level only; they skip logFailureOnce and do
                // not change missingTools.
                AppLogger.d("SystemDeviceSource", "devicectl not available (exit=${result.exitCode}), skipping physical iOS")
                return@withContext emptyList()
            }
            IosDeviceListParser.parseDeviceList(tempFile.readText())
        } catch (e: Exception) {
            AppLogger.d("SystemDeviceSource", "fetchIosPhysicalDevices: not available (${e.message})")
            emptyList()
        } finally {
            tempFile?.delete()
        }
    }

    internal fun logFailureOnce(tag: String, message: String, throwable: Exception? = null) {
        // Because put returns the previous message, the same "exitCode=1" failing twice logs once,
        // while a switch to "exitCode=2" logs again.
        val prev = errorLog.put(tag, message)
        if (prev != message) {
            if (throwable != null) {
                AppLogger.e("SystemDeviceSource", message, throwable)
            } else {
                AppLogger.w("SystemDeviceSource", message)
            }
        }
    }

    internal fun clearFailure(tag: String) {
        errorLog.remove(tag)
    }

}
