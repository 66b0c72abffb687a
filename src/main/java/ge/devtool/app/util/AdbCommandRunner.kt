/*
 * Builds adb command lines, adding -s and the serial when one is given, and runs them through
 * ProcessRunner. The suspend helpers run on the IO dispatcher and wrap failures in Result.
 */
package ge.devtool.app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs `adb`, for one device when a serial is given. */
object AdbCommandRunner {
    private fun run(serial: String?, args: Array<out String>): ProcessOutput {
        val target = if (serial == null) emptyList() else listOf("-s", serial)
        return ProcessRunner.runBlocking(listOf(ProcessRunner.resolveCommand("adb")) + target + args)
    }

    fun execute(serial: String?, vararg args: String): String = run(serial, args).combinedOutput

    suspend fun readLines(serial: String): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching { execute(serial, "reverse", "--list").lines().filter { it.isNotBlank() } }
    }

    suspend fun setResolution(serial: String, width: Int, height: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val output = run(serial, arrayOf("shell", "wm", "size", "${width}x$height"))
            // A nonzero exit becomes a failed Result whose message is adb's combined output.
            check(output.exitCode == 0) { output.combinedOutput }
        }
    }
}
