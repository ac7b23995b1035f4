// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

class CPPToolSet(val isWSL: Boolean = false)

class CPPEnvironment(val toolSet: CPPToolSet = CPPToolSet()) : CidrToolEnvironment()
