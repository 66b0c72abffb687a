/*
 * Adapts the shared ADB and process runners to CommandExecutor. Every method hands its work to a
 * runner except startProcess, which builds and launches the child process itself.
 */
package app.device

import ge.devtool.app.util.AdbCommandRunner
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner

/** [CommandExecutor] backed by the shared ADB and process runners. */
object AdbCommands : CommandExecutor {
    override fun runCommand(serial: String?, vararg args: String): String =
        AdbCommandRunner.execute(serial, *args)

    /**
     * Stderr is merged into stdout, so the returned output holds both streams interleaved.
     */
    override fun runProcess(command: List<String>): ProcessOutput =
        ProcessRunner.runBlocking(command, redirectErrorStream = true)

    override fun runScript(tool: String): String =
        ProcessRunner.resolveCommand(tool)

    override fun startProcess(command: List<String>): Long {
        // Both output streams are discarded, so the child cannot stall on a full pipe. Only its
        // pid is returned and the Process handle is dropped.
        val process = ProcessRunner.prepare(ProcessBuilder(command))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The child gets no input; close its stdin right away.
        process.outputStream.close()
        return process.pid()
    }

    override suspend fun fetchLines(serial: String): Result<List<String>> =
        AdbCommandRunner.readLines(serial)

    override suspend fun setResolution(serial: String, width: Int, height: Int): Result<Unit> =
        AdbCommandRunner.setResolution(serial, width, height)
}
