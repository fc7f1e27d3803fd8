package com.dralevia.quantumquiet.ui

/** A starter template with an emoji, name, color and a set of preset category ids. */
private data class Template(val emoji: String, val name: String, val color: Int, val categories: Set<Int>)
