/*
 * Starts a child process with the SDK's platform-tools and emulator folders placed ahead of PATH.
 * It reads the output to the end and returns the exit code, stdout, and stdout followed by stderr.
 */
package ge.devtool.app.util

import java.io.File
import kotlin.concurrent.thread

class ProcessOutput(val exitCode: Int, val stdout: String, val combinedOutput: String)

/** Runs the platform tools, the Android SDK's folders first. */
object ProcessRunner {
    /**
     * ANDROID_HOME wins over ANDROID_SDK_ROOT. With neither set the list is empty, and commands
     * resolve through PATH alone.
     */
    private val sdkToolDirs: List<File>
        get() = (System.getenv("ANDROID_HOME") ?: System.getenv("ANDROID_SDK_ROOT"))
            ?.let { sdk -> listOf(File(sdk, "platform-tools"), File(sdk, "emulator")) }
            .orEmpty()

    fun prepare(builder: ProcessBuilder): ProcessBuilder {
        val env = builder.environment()
        env["PATH"] = (sdkToolDirs.map { it.path } + listOfNotNull(env["PATH"])).joinToString(File.pathSeparator)
        return builder
    }

    fun resolveCommand(name: String): String =
        sdkToolDirs.map { File(it, name) }.firstOrNull { it.isFile }?.path ?: name

    fun runBlocking(command: List<String>, redirectErrorStream: Boolean = false): ProcessOutput {
        val process = prepare(ProcessBuilder(command)).redirectErrorStream(redirectErrorStream).start()
        process.outputStream.close()
        var stderr = ""
        // Stderr is drained on its own thread, so that a full error pipe cannot stall the process
        // while stdout is read.
        val errorReader = thread { stderr = process.errorStream.bufferedReader().readText() }
        val stdout = process.inputStream.bufferedReader().readText()
        errorReader.join()
        return ProcessOutput(process.waitFor(), stdout, stdout + stderr)
    }
}
