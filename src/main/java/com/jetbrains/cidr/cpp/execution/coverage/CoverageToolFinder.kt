/*
 * Resolves the executable for a coverage tool and wraps it in a command line. The lookup tries, in
 * order, a user path, versioned names in the compiler's directory and on PATH, xcrun on macOS, and
 * a guessed path for WSL or remote toolchains. The first lookup result is cached, so later
 * commandLine reads reuse it. When the result is xcrun, the tool name becomes its first argument.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class CoverageToolFinder(private val toolName: String, private val preferVersion: Version?, private val userPath: String?, private val toolSetDirectory: String?, private val environment: CidrToolEnvironment) {
    /**
     * The flag records that a lookup has run, so a null result is cached too and is not searched
     * again.
     */
    private var isPrecalculated: Boolean = false
    private var toolPath: String? = null
    private var parameters = mutableListOf<String>()

    val commandLine: GeneralCommandLine?
        get() = if (findTool()) GeneralCommandLine(toolPath).withParameters(parameters) else null

    private fun findTool(): Boolean {
        if (!isPrecalculated) {
            isPrecalculated = true
            toolPath = doFindTool().also { cidrCoverageLog.info("$toolName to use: $it") }
        }
        if (!toolPath.isNullOrEmpty()) {
            // xcrun takes the name of the tool to run as its first argument
            if (File(toolPath).name == "xcrun") { parameters = mutableListOf(toolName) }
            return true
        }
        return false
    }

    private fun doFindTool(): String? {
        // A user-supplied path wins outright and is not checked for existence.
        if (!userPath.isNullOrEmpty()) { return userPath }

        val toolsToSearch = getToolsToSearch()
        val toolSetFiles = mutableListOf<File>()

        if (toolSetDirectory != null) {
            // Only files whose names start with the tool name are kept, such as llvm-cov-15 or
            // llvm-cov.exe.
            FileUtil.processFilesRecursively(File(toolSetDirectory)) { file ->
                if (file.isFile && file.name.startsWith(toolName)) { toolSetFiles.add(file) }
                true
            }
        }

        // Candidates are tried from most to least specific. For each name, a match in the compiler
        // directory beats PATH. Matching ignores the text after the last dot, so llvm-cov.exe
        // matches llvm-cov.
        for (toolToSearch in toolsToSearch) {
            toolSetFiles.firstOrNull { it.nameWithoutExtension == toolToSearch }?.also { return it.path }
            PathEnvironmentVariableUtil.findInPath(toolToSearch)?.also { return it.path }
        }

        if (SystemInfo.isMac) { PathEnvironmentVariableUtil.findInPath("xcrun")?.also { return it.path } }

        // For WSL or remote toolchains the returned path is not verified and falls back to
        // /usr/bin when the compiler directory is unknown.
        if (environment is CPPEnvironment && (environment.toolSet.isWSL || environment.hostMachine.isRemote)) {
            return toolSetDirectory?.let { FileUtil.join(it, toolName) } ?: FileUtil.join("/usr/bin", toolName)
        }

        return null
    }

    /**
     * For example, llvm-cov with version 15.0.7 yields llvm-cov-15.0.7, llvm-cov-15.0, llvm-cov-15
     * and then llvm-cov. On macOS, the -mp forms come first. Without a version, only the bare name
     * is tried.
     */
    private fun getToolsToSearch() = preferVersion?.run {
        mutableListOf<String>().apply {
            if (SystemInfo.isMac) { addAll(listOf("$toolName-mp-$major.$minor.$bugfix", "$toolName-mp-$major.$minor", "$toolName-mp-$major", "$toolName-mp")) }
            addAll(listOf("$toolName-$major.$minor.$bugfix", "$toolName-$major.$minor", "$toolName-$major", toolName))
        }
    } ?: listOf(toolName)
}
