// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.lang

interface OCLanguageKind

enum class CLanguageKind : OCLanguageKind { C, CPP }
