package ge.devtool.app.storage

import java.io.File

/** Settings of this build of the tool, read from system properties. */
object AppFlavor {
    /** The local port of the tool's own server, which devices reach through `adb reverse`. */
    fun defaultPort(): Int = System.getProperty("devtool.port")?.toInt() ?: 27080

    /** The folder of the tool's settings files and audit log. */
    fun dataDir(): File = File(System.getProperty("devtool.data.dir") ?: "${System.getProperty("user.home")}/.devtool")
}
