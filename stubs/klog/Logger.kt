// Stand-in for the maker's klog library, which no registry serves: only the logger(name) that HB calls.
// Each message goes to stderr with its level and the logger's name; the level is INFO unless KLOG_LEVEL sets another.
package klog

enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

class Logger(val name: String, val level: Level) {
  fun log(level: Level, message: () -> Any?) {
    if (level >= this.level) System.err.println("$level $name: ${message()}")
  }

  fun trace(message: () -> Any?) = log(Level.TRACE, message)
  fun debug(message: () -> Any?) = log(Level.DEBUG, message)
  fun info(message: () -> Any?) = log(Level.INFO, message)
  fun warn(message: () -> Any?) = log(Level.WARN, message)
  fun error(message: () -> Any?) = log(Level.ERROR, message)
}

fun logger(name: String) = Logger(name, System.getenv("KLOG_LEVEL")?.let { Level.valueOf(it.uppercase()) } ?: Level.INFO)
