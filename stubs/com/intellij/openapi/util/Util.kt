// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.util

annotation class NlsSafe

data class Version(val major: Int, val minor: Int, val bugfix: Int) {
  override fun toString() = "$major.$minor.$bugfix"
}

object SystemInfo {
  @JvmField
  val isMac: Boolean = System.getProperty("os.name").lowercase().startsWith("mac")
}
