package app.device

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AuditLog
import ge.devtool.app.util.ProcessOutput
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Thin lifecycle orchestration over [runner]: emulator/simulator launch/kill
 * plus the shared "track-in-pendingDevices → run → settle → track-out" launch
 * wrapper.
 *
 * [dispatcher] is the dispatcher the launched block runs on.
 */
class DeviceLifecycle(
    private val scope: CoroutineScope,
    private val pendingDevices: MutableStateFlow<Set<String>>,
    private val onReady: () -> Unit,
    private val runner: CommandExecutor,
    private val dispatcher: CoroutineDispatcher,
) {
    private fun runStep(label: String, name: String, settleDelay: Duration, onLog: (String) -> Unit = { auditDeviceAction(name, it) }, block: suspend () -> Unit) {
        scope.launch(dispatcher) {
            AppLogger.i("DeviceLifecycle", "$label: $name")
            onLog(label)
            pendingDevices.update { it + name }
            try {
                block()
                delay(settleDelay)
                onReady()
                AppLogger.i("DeviceLifecycle", "$label: done $name")
            } catch (e: CancellationException) {
                throw e // don't swallow structured-concurrency cancellation
            } catch (e: Exception) {
                AppLogger.e("DeviceLifecycle", "$label FAILED: ${e.message}", e)
            } finally {
                // Also reached on cancellation, so the device is never left stuck in a "busy" state.
                pendingDevices.update { it - name }
            }
        }
    }

    private fun logCommandFailure(command: String, output: ProcessOutput) {
        if (output.exitCode != 0) AppLogger.w("DeviceLifecycle", "simctl $command exited ${output.exitCode}: ${output.combinedOutput}")
    }

    // Audits an action without a device id; the AVD name goes into the detail instead.
    private fun auditAvdEvent(avdName: String, message: String) {
        AuditLog.log("DEVICE", message, detail = "avd=$avdName")
    }

    private fun auditDeviceAction(device: String, message: String) {
        AuditLog.log("DEVICE", message, device = device)
    }

    fun startEmulator(avdName: String) = runStep("Boot Android emulator", avdName, 5000.milliseconds, onLog = { auditAvdEvent(avdName, it) }) {
        val pid = runner.startProcess(listOf(runner.runScript("emulator"), "-avd", avdName))
        AppLogger.i("DeviceLifecycle", "emulator process started pid=$pid")
    }

    fun shutdownEmulator(serial: String) = runStep("Shutdown Android emulator", serial, 2000.milliseconds) {
        runner.runCommand(serial, "emu", "kill")
    }

    fun bootSimulator(udid: String) = runStep("Boot iOS simulator", udid, 1000.milliseconds) {
        logCommandFailure("boot", runner.runProcess(listOf("xcrun", "simctl", "boot", udid)))
        // Bring the Simulator app to the foreground.
        runner.runProcess(listOf("open", "-a", "Simulator"))
    }

    fun shutdownSimulator(udid: String) = runStep("Shutdown iOS simulator", udid, 1000.milliseconds) {
        logCommandFailure("shutdown", runner.runProcess(listOf("xcrun", "simctl", "shutdown", udid)))
    }
}
