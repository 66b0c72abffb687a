/*
 * Drives DeviceManager against the sample state in stubs/devices.json, mostly by polling its
 * flows, running adb and reading the audit log. Each test instance points devtool.data.dir at a
 * new temporary folder and resets the state file named by DEVICE_STUBS_STATE. The shared scope is
 * cancelled after each test.
 */
package app.device

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Runs the jobs of shared/jobs.md through the stand-ins of stubs/, on the sample state. */
class DeviceJobsTest {
    private val phone = "R5CT30ABCDE"
    private val iphone = "5B7E61C2-3F0A-4D8E-9C41-2A6F0B9D1E73"
    private val ipad = "A1D4C8E2-77B3-4F19-8E65-0C2B9F3A4D51"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is set when the instance is created, so the property and state file are ready before
     * any manager is built.
     */
    private val dataDir = Files.createTempDirectory("devtool").toFile()
        .also { System.setProperty("devtool.data.dir", it.path); writeState() }

    @AfterTest
    fun stop() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

    private fun writeState(vararg edits: Pair<String, String>) {
        var text = File("stubs/devices.json").readText()
        // Each edit is a plain text replacement on the sample JSON. The assert checks the text
        // before replacement, so an edit that matches nothing fails the test instead of doing
        // nothing.
        for ((from, to) in edits) text = text.replace(from, to).also { assertTrue(from in text) }
        // With no edits this writes the sample unchanged, which tests use to undo earlier edits.
        File(System.getenv("DEVICE_STUBS_STATE")).writeText(text)
    }

    private fun manager(persist: Boolean = false, mac: Boolean = false): DeviceManager {
        val os = System.getProperty("os.name")
        // os.name is switched only while the manager is built, and the finally block restores it
        // even if building throws.
        if (mac) System.setProperty("os.name", "Mac OS X")
        try {
            // Waits for the first poll to list something, so every test starts from a filled
            // device list.
            return DeviceManager(scope, persist).also { it.restoreSelection(); until { it.devices.value.isNotEmpty() } }
        } finally {
            System.setProperty("os.name", os)
        }
    }

    /**
     * Polls every 50 ms and fails after 20 seconds.
     */
    private fun until(check: () -> Boolean) = runBlocking { withTimeout(20.seconds) { while (!check()) delay(50) } }

    private fun refresh(manager: DeviceManager) = runBlocking {
        // Started undispatched, so it is already collecting before refreshDevices runs and cannot
        // miss a short true. Waiting for true and then false ensures the refresh has finished
        // before asserting.
        val busy = scope.async(start = CoroutineStart.UNDISPATCHED) { manager.scanning.first { it } }
        manager.refreshDevices()
        withTimeout(20.seconds) { busy.await(); manager.scanning.first { !it } }
    }

    private fun DeviceManager.device(serial: String) = devices.value.firstOrNull { it.serial == serial }
    private fun audited(line: String) = line in File(dataDir, "audit.log").readText()
    private fun adb(serial: String, vararg args: String) = AdbCommands.runCommand(serial, *args)

    @Test
    fun `lists the devices of both platforms with their details`() {
        // On a Mac host the order is the phone, the running emulator, the shut AVD placeholder,
        // then the three iOS entries.
        val devices = manager(mac = true).devices.value
        assertEquals(ConnectedDevice(phone, "device", ANDROID, model = "SM-S911B", manufacturer = "samsung",
            androidVersion = "14", androidSdk = "34", displayResolution = "1080x2340", abi = "arm64-v8a"), devices[0])
        assertEquals("Pixel_8_API_35", devices[1].avdName)
        assertEquals(ConnectedDevice("avd:Pixel_Tablet_API_34", "Shutdown", ANDROID, name = "Pixel Tablet API 34",
            avdName = "Pixel_Tablet_API_34"), devices[2])
        assertEquals(listOf("Booted iOS 17.5 true", "Shutdown iOS 17.5 true", "connected null false"),
            devices.drop(3).map { "${it.state} ${it.release} ${it.isEmulator}" })
    }

    @Test
    fun `refresh re-probes the details and re-reads the AVDs while scanning`() {
        val manager = manager()
        // Raises the phone's Android version from 14 to 16 and adds a Wear_OS AVD.
        writeState("\"14\"" to "\"16\"", "\"Pixel_Tablet_API_34\"]" to "\"Pixel_Tablet_API_34\", \"Wear_OS\"]")
        refresh(manager)
        assertEquals("16", manager.device(phone)?.androidVersion)
        assertEquals("Shutdown", manager.device("avd:Wear_OS")?.state)
    }

    @Test
    fun `the selection is saved and restored by a new manager`() {
        val first = manager(persist = true)
        until { first.selectedDevice.value?.serial == phone }
        // The manager first picks the phone by itself. The explicit pick must reach
        // selected_device.json before the second manager reads it.
        first.selectDevice(first.device("emulator-5554")!!)
        until { File(dataDir, "selected_device.json").run { exists() && "emulator-5554" in readText() } }
        val second = manager(persist = true)
        until { second.selectedDevice.value?.serial == "emulator-5554" }
    }

    @Test
    fun `the selection falls back from a saved offline device, to the current one, to the first online, to none`() {
        File(dataDir, "selected_device.json").writeText("\"emulator-5554\"")
        // The saved emulator is made offline, so the restored manager falls back to the phone.
        writeState("\"device\",\n      \"avd\"" to "\"offline\",\n      \"avd\"")
        val restored = manager(persist = true)
        until { restored.selectedDevice.value?.serial == phone }
        writeState()
        val manager = manager()
        manager.selectDevice(manager.device("emulator-5554")!!)
        refresh(manager)
        assertEquals("emulator-5554", manager.selectedDevice.value?.serial)
        // The kill drops the selected emulator, so the refresh falls back to the phone. Marking
        // the devices unauthorized then leaves nothing online and no selection.
        adb("emulator-5554", "emu", "kill")
        refresh(manager)
        assertEquals(phone, manager.selectedDevice.value?.serial)
        writeState("\"device\"" to "\"unauthorized\"")
        refresh(manager)
        assertNull(manager.selectedDevice.value)
    }

    @Test
    fun `missing adb and Xcode tools are reported until they work again`() {
        val brokenAdb = File(System.getenv("ANDROID_HOME"), "platform-tools/adb")
        brokenAdb.parentFile.mkdirs()
        brokenAdb.writeText("not a program")
        // Together with the unrunnable adb file, xcode set to false is expected to put both tools
        // in the missing set.
        writeState("\"avds\"" to "\"xcode\": false, \"avds\"")
        try {
            val manager = manager(mac = true)
            until { manager.sessions.value == setOf(MissingTool.ADB_MISSING, MissingTool.XCODE_MISSING) }
            brokenAdb.delete()
            writeState()
            refresh(manager)
            assertEquals(emptySet(), manager.sessions.value)
        } finally {
            // Deleted again here so that a failed assertion cannot leave adb broken for later
            // tests.
            brokenAdb.delete()
        }
    }

    @Test
    fun `launches an emulator of an AVD`() {
        val manager = manager()
        manager.launchEmulator("Pixel_Tablet_API_34")
        // The AVD first shows among pending launches. Then emulator-5556 carries its name, the
        // pending set empties and the placeholder goes away.
        until { "Pixel_Tablet_API_34" in manager.sims.value }
        until { manager.device("emulator-5556")?.avdName == "Pixel_Tablet_API_34" && manager.sims.value.isEmpty() }
        assertNull(manager.device("avd:Pixel_Tablet_API_34"))
        assertTrue(audited("\tBoot Android emulator\t-\tavd=Pixel_Tablet_API_34"))
    }

    @Test
    fun `kills an emulator`() {
        val manager = manager()
        manager.killEmulator("emulator-5554")
        until { manager.device("emulator-5554") == null && manager.device("avd:Pixel_8_API_35") != null }
        assertTrue(audited("\tShutdown Android emulator\temulator-5554\t"))
    }

    @Test
    fun `boots a simulator`() {
        val manager = manager(mac = true)
        manager.bootSim(ipad)
        until { manager.device(ipad)?.state == "Booted" }
        assertTrue(audited("\tBoot iOS simulator\t$ipad\t"))
    }

    @Test
    fun `shuts a simulator down`() {
        val manager = manager(mac = true)
        manager.shutdownSim(iphone)
        until { manager.device(iphone)?.state == "Shutdown" }
        assertTrue(audited("\tShutdown iOS simulator\t$iphone\t"))
    }

    @Test
    fun `deep uninstall removes a package from every user, and fails with the log when it stays`() = runBlocking {
        val manager = DeviceManager(scope, persistSelection = false)
        assertEquals("✅ com.example.shop completely uninstalled from all users", manager.runCommand(phone, "com.example.shop").getOrThrow())
        assertEquals("", adb(phone, "shell", "pm", "list", "packages", "example"))
        // Removing this package fails in the sample, so the message must list the users and each
        // user's error.
        val failure = manager.runCommand(phone, "com.android.systemui").exceptionOrNull()!!.message!!
        assertTrue("Found 2 users: 0, 10" in failure && "User 0: Failure [DELETE_FAILED_INTERNAL_ERROR]" in failure)
        // An unknown serial surfaces adb's own error text after the Deep uninstall failed prefix.
        assertEquals("Deep uninstall failed: error: device 'gone' not found\n", manager.runCommand("gone", "com.example.shop").exceptionOrNull()?.message)
        assertTrue(audited("\tDeep uninstall\t$phone\tpackage=com.example.shop"))
    }

    @Test
    fun `adb reverse leads each device to its port from the settings, else the default port`() {
        // The phone gets port 27099 from the settings. The emulator is absent from them and gets
        // the default 27080.
        File(dataDir, "reverse_ports.json").writeText("{\"$phone\": 27099}")
        manager()
        until { "tcp:27080 tcp:27099" in adb(phone, "reverse", "--list") }
        until { "tcp:27080 tcp:27080" in adb("emulator-5554", "reverse", "--list") }
    }

    @Test
    fun `adb reverse to a foreign port is removed when the port is in use, else replaced`() {
        // free is found by opening and closing a socket, while inUse stays bound for the whole
        // block. The phone's rule to a busy port must vanish, and the emulator's rule to a free
        // port must become 27080.
        val free = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { inUse ->
            adb(phone, "reverse", "tcp:27080", "tcp:${inUse.localPort}")
            adb("emulator-5554", "reverse", "tcp:27080", "tcp:$free")
            manager()
            until { "tcp:27080 tcp:27080" in adb("emulator-5554", "reverse", "--list") }
            assertEquals("", adb(phone, "reverse", "--list"))
        }
    }

    @Test
    fun `sets the screen size`() = runBlocking {
        AdbCommands.setResolution(phone, 720, 1280).getOrThrow()
        assertEquals("Physical size: 720x1280\n", adb(phone, "shell", "wm", "size"))
    }

    @Test
    fun `the iOS list leaves out unavailable simulators and marks unconnected devices offline`() = runBlocking {
        // Marks the last simulator unavailable and the physical iPhone disconnected over the
        // network. The list then keeps only the booted simulator and shows the device offline.
        writeState("true}\n    ]" to "false}\n    ]", "\"connected\", \"transportType\": \"wired\"" to "\"disconnected\", \"transportType\": \"localNetwork\"")
        val devices = SystemDeviceSource(MutableStateFlow(emptySet()), isMacHost = true).listConnectedDevices(refresh = false)
        assertEquals(listOf("$iphone Booted", "00008110-001A2B3C4D5E801E offline"), devices.drop(3).map { "${it.serial} ${it.state}" })
    }

    @Test
    fun `parses the devicectl list inside other text, and nothing from text that is no JSON`() {
        val json = """{"result": {"devices": [{"identifier": "X1", "connectionProperties": {"tunnelState": "connected"}}]}}"""
        // The JSON is found after the note prefix. With no model in it, the model reads iPhone.
        assertEquals(listOf("X1 connected iPhone"), IosDeviceListParser.parseDeviceList("note: $json\n").map { "${it.serial} ${it.state} ${it.model}" })
        // Braces that do not hold valid JSON give an empty list rather than an error.
        assertEquals(emptyList(), IosDeviceListParser.parseDeviceList("error: {device list unavailable}"))
    }
}
