// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.diagnostic

/** Writes log lines to standard error. */
class Logger(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")

  fun warn(message: String, throwable: Throwable? = null) =
    System.err.println("WARN [$category] $message" + (throwable?.let { ": $it" } ?: ""))
}
