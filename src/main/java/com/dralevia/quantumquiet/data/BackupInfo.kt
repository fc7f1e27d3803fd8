package com.dralevia.quantumquiet.data

/** Riepilogo di un backup. */
data class BackupInfo(
    val name: String,
    val createdAt: Long,
    val groups: Int,
    val schedules: Int = 0,
)
