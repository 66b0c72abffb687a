package ge.devtool.app.storage

import java.time.Instant

/** Appends the actions taken on devices to `audit.log` in the data folder. */
object AuditLog {
    @Synchronized
    fun log(category: String, message: String, device: String? = null, detail: String? = null) {
        val file = AppFlavor.dataDir().resolve("audit.log")
        file.parentFile.mkdirs()
        file.appendText(listOf(Instant.now(), category, message, device ?: "-", detail ?: "-").joinToString("\t") + "\n")
    }
}
