/*
 * A plain value pairing a package name with a display label and a category number.
 */
package com.dralevia.quantumquiet.quiet

data class AppEntry(val pkg: String, val label: String, val category: Int)
