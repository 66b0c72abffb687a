/*
 * Wires up a device layer that exposes read-only StateFlows for the device list, scanning flag,
 * sessions, selection and sims. It hands the underlying mutable flows to DevicePoller and
 * DeviceLifecycle, which write them. Polling starts only once restoreSelection runs, after the
 * saved serial is loaded, so the first poll can prefer it. The selection is written both here and
 * by the poller, and the remaining public methods just delegate.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class DeviceManager(
    private val scope: CoroutineScope,
    private val commands: CommandExecutor,
    private val ioDispatcher: CoroutineDispatcher,
    private val config: ConfigStore<String?>?,
) {
    // persistSelection stores the selected device serial in selected_device.json.
    constructor(scope: CoroutineScope, persistSelection: Boolean) : this(
        scope = scope,
        commands = AdbCommands,
        ioDispatcher = Dispatchers.IO,
        config = if (persistSelection) ConfigStore("selected_device.json", String.serializer().nullable, null) else null,
    )

    private val _devices = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    val devices: StateFlow<List<ConnectedDevice>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    private val _sessions = MutableStateFlow<Set<MissingTool>>(emptySet())
    val sessions: StateFlow<Set<MissingTool>> = _sessions.asStateFlow()

    private val _selected = MutableStateFlow<ConnectedDevice?>(null)
    val selectedDevice: StateFlow<ConnectedDevice?> = _selected.asStateFlow()

    private val _sims = MutableStateFlow<Set<String>>(emptySet())
    val sims: StateFlow<Set<String>> = _sims.asStateFlow()

    private val adb = AdbReverseManager(scope, commands, ioDispatcher)
    /**
     * The poller writes _devices, _scanning and _selected directly and asks for a port reverse for
     * every online Android device. It reads the saved serial from the config on each poll, getting
     * null when persistence is off.
     */
    private val poller = DevicePoller(
        scope = scope,
        devicesState = _devices,
        scanningState = _scanning,
        selectedState = _selected,
        sampler = SystemDeviceSource(_sessions, commands),
        onAndroidOnline = { adb.ensurePortReverse(it) },
        selectedSerialProvider = { config?.state?.value },
    )
    /**
     * Lifecycle actions call refreshDevices after acting, so the list is re-fetched through the
     * same poller.
     */
    private val actions = DeviceLifecycle(
        scope = scope,
        pendingDevices = _sims,
        onReady = { refreshDevices() },
        runner = commands,
        dispatcher = ioDispatcher,
    )

    /**
     * The selection changes at once and the serial is saved in the background. Because polls
     * prefer the saved serial, this device is re-selected whenever it is online.
     */
    fun selectDevice(device: ConnectedDevice) {
        _selected.value = device
        config?.saveAsync(device.serial)
    }

    fun restoreSelection() {
        // Loading and polling run in order inside one coroutine, so polling never starts before
        // the load finishes.
        scope.launch(Dispatchers.IO) {
            config?.load() // prime selectedSerialProvider before the first poll
            poller.startPolling()
        }
    }
    /**
     * Runs one interactive fetch, and scanning stays true while it runs.
     */
    fun refreshDevices() = poller.runRequest()
    fun bootSim(serial: String) = actions.bootSimulator(serial)
    fun shutdownSim(serial: String) = actions.shutdownSimulator(serial)
    fun launchEmulator(name: String) = actions.startEmulator(name)
    fun killEmulator(serial: String) = actions.shutdownEmulator(serial)

    suspend fun runCommand(serial: String, packageName: String): Result<String> =
        adb.deepUninstall(serial, packageName)
}
