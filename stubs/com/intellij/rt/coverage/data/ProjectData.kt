// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.rt.coverage.data

import java.io.File

/** Coverage data loaded from [dataFile]. */
class ProjectData(val dataFile: File)
