package app.device

/** Quotes one word for the device's shell. */
object ShellQuoter {
    fun quote(text: String): String = "'" + text.replace("'", "'\\''") + "'"
}
