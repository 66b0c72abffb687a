package app.device;

import ge.devtool.app.util.ProcessOutput;

import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Runs external commands. */
public interface CommandExecutor {

    /** Runs [command] with [args] and returns its output text. */
    String runCommand(String command, String... args);

    /** Runs [command], returning its captured output. */
    ProcessOutput runProcess(List<String> command);

    /** Runs [script] and returns its result text. */
    String runScript(String script);

    /** Starts [command] and returns a numeric handle for it. */
    long startProcess(List<String> command);

    /** Runs a command and returns the lines of its output as a `Result`. */
    Object fetchLines(String command, Continuation<? super Result<? extends List<String>>> $completion);

    /** Sets the resolution of [deviceId] to [width] x [height]. */
    Object setResolution(String deviceId, int width, int height, Continuation<? super Result<Unit>> $completion);
}
