// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.util

import com.intellij.openapi.util.Version
import java.util.regex.Pattern

object VersionUtil {
  /** Group 1 of the first match of [pattern] in [text] as a version ("15.0" is 15.0.0), or null. */
  @JvmStatic
  fun parseVersion(text: String, pattern: Pattern): Version? {
    val matcher = pattern.matcher(text)
    if (!matcher.find()) return null
    val parts = matcher.group(1).split('.').map { it.toIntOrNull() ?: 0 }
    return Version(parts[0], parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
  }
}
