/*
 * Keeps each device's `adb reverse` mapping for device port 27080 pointing at the port chosen for
 * that device. It also removes a package from a device for the whole device and for each user,
 * then checks that it is gone. ensurePortReverse does its work in a coroutine launched in the
 * given scope on the given dispatcher, and it uses activeDevices to skip a device that is already
 * being handled. deepUninstall suspends on the same dispatcher, and both methods reach adb through
 * CommandExecutor.
 */
package app.device

import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AuditLog
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Manages `adb reverse` port mappings of devices and deep uninstalls of packages on them. */
class AdbReverseManager(
    private val scope: CoroutineScope,
    private val executor: CommandExecutor,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Devices with a reverse check in progress. The add and remove calls bracket each launched
     * job, so a second call for the same device returns at once until the first job finishes.
     */
    private val activeDevices = ConcurrentHashMap.newKeySet<String>()

    fun ensurePortReverse(device: String) {
        if (!activeDevices.add(device)) return
        scope.launch(dispatcher) {
            try {
                val existing = executor.fetchLines(device).getOrNull()
                // This is null when the listing failed or when the parser finds no port to return.
                val existingPort = existing?.let { ReverseOutputParser.parse(it, 27080) }
                val base = AppFlavor.defaultPort()
                val isKnown = existingPort != null &&
                    (existingPort == base || ReverseRules.isKnownPort(existingPort))
                // The mapping leads to a foreign port that is in use locally: drop it
                if (existingPort != null && !isKnown && isPortOpen(existingPort)) {
                    ReverseRules.clearReverse(device)
                    return@launch
                }

                // With no stored port for the device, the flavor default is the target. For
                // example, an existing 27081 with a target of 27080 sets a new reverse, while
                // equal ports do nothing.
                val target = ReverseRules.currentPort(device) ?: AppFlavor.defaultPort()
                if (existingPort != target) {
                    AppLogger.i("AdbSetupService", "adb reverse tcp:27080 on $device doesn't lead to its port $target, setting it")
                    // A failed command is only logged, and the finally block still frees the
                    // device.
                    runCatching { executor.runCommand(device, "reverse", "tcp:27080", "tcp:$target") }
                        .onFailure { AppLogger.e("AdbSetupService", "adb reverse FAILED for $device", it) }
                }
            } finally {
                // This runs on every exit, including the early return above, so later calls can
                // check the device again.
                activeDevices.remove(device)
            }
        }
    }

    suspend fun deepUninstall(device: String, packageName: String): Result<String> = withContext(dispatcher) {
        AuditLog.log("DEVICE", "Deep uninstall", device, "package=$packageName")
        try {
            val logOutput = StringBuilder()
            // The quoted name goes to each shell command, while the plain name is used for the
            // final line match.
            val quoted = ShellQuoter.quote(packageName)

            // 1. Get all user IDs
            val usersOutput = executor.runCommand(device, "shell", "pm", "list", "users")
            // Takes the numeric id from each `UserInfo{id:` entry; for example,
            // `UserInfo{0:Owner:c13}` gives 0.
            val users = Regex("UserInfo\\{(\\d+):").findAll(usersOutput)
                .map { it.groupValues[1] }
                .toList()
            logOutput.appendLine("Found ${users.size} users: ${users.joinToString()}")

            // 2. Global uninstall
            val globalOut = executor.runCommand(device, "shell", "pm", "uninstall", quoted)
            logOutput.appendLine("Global uninstall: $globalOut")

            // 3. Per-user uninstall
            for (userId in users) {
                val userOut = executor.runCommand(device, "shell", "pm", "uninstall", "--user", userId, quoted)
                logOutput.appendLine("User $userId: $userOut")
            }

            // 4. Final verification
            val finalCheck = executor.runProcess(listOf(executor.runScript("adb"), "-s", device, "shell", "pm", "list", "packages", quoted))
            // A non-zero exit throws here, and the catch below turns it into a failure result.
            check(finalCheck.exitCode == 0) { finalCheck.combinedOutput }
            // Only an exact `package:<name>` line counts, so a longer name with the same prefix
            // does not.
            val stillInstalled = finalCheck.stdout.lines().any { it.trim() == "package:$packageName" }

            if (stillInstalled) {
                Result.failure(Exception("App still installed after deep uninstall. Log:\n$logOutput"))
            } else {
                Result.success("✅ $packageName completely uninstalled from all users")
            }
        } catch (e: Exception) {
            // Any exception from the steps, including the check above, gives a failure that wraps
            // it but leaves out the step log.
            AppLogger.e("AdbSetupService", "Deep uninstall of $packageName on $device failed", e)
            Result.failure(Exception("Deep uninstall failed: ${e.message}", e))
        }
    }

    companion object {
        /** Whether something accepts connections on the given local port. */
        private fun isPortOpen(port: Int): Boolean = runCatching {
            // Connects with a 200 ms timeout; a refused or timed-out connect counts as closed.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
        }.isSuccess
    }
}
