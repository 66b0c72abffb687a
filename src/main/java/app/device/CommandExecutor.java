package app.device;

import ge.devtool.app.util.ProcessOutput;

import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Runs external commands. */
public interface CommandExecutor {

    /** Runs adb with [args], on the device [serial] unless it is null, and returns its output text. */
    String runCommand(String serial, String... args);

    /** Runs [command], returning its captured output. */
    ProcessOutput runProcess(List<String> command);

    /** Returns the command that runs the SDK tool [tool]. */
    String runScript(String tool);

    /** Starts [command] and returns a numeric handle for it. */
    long startProcess(List<String> command);

    /** Returns the `adb reverse --list` lines of [serial] as a `Result`. */
    Object fetchLines(String serial, Continuation<? super Result<? extends List<String>>> continuation);

    /** Sets the resolution of [deviceId] to [width] x [height]. */
    Object setResolution(String deviceId, int width, int height, Continuation<? super Result<Unit>> continuation);
}
