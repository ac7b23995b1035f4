// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.psi

interface PsiFile
