// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator {
  var isCanceled = false
    private set

  fun cancel() {
    isCanceled = true
  }

  open fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}
