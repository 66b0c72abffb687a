/*
 * Reports a Mac host when os.name starts with Mac.
 */
package ge.devtool.app.storage

object HostOs {
    fun isMac(): Boolean = System.getProperty("os.name").startsWith("Mac")
}
