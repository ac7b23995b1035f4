// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.execution.process

class ProcessEvent(val exitCode: Int)

class ProcessOutput(val stdout: String, val exitCode: Int)
