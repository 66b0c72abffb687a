/*
 * Prints the level letter, tag and text on one standard-error line. For errors the throwable's
 * string is added in parentheses, as in E/Net: failed (java.io.IOException).
 */
package ge.devtool.app.storage

/** Writes one line a message to standard error. */
object AppLogger {
    fun d(tag: String, message: String) = write("D", tag, message)
    fun i(tag: String, message: String) = write("I", tag, message)
    fun w(tag: String, message: String) = write("W", tag, message)
    fun e(tag: String, message: String, throwable: Throwable? = null) =
        write("E", tag, if (throwable == null) message else "$message ($throwable)")

    private fun write(level: String, tag: String, message: String) = System.err.println("$level/$tag: $message")
}
