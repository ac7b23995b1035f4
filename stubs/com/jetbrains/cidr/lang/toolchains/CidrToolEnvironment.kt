// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.system.HostMachine

open class CidrToolEnvironment {
  val hostMachine = HostMachine()
}
