// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.cmake.model

import java.io.File

class CMakeConfiguration(val configurationGenerationDir: File?)
