package com.dralevia.quantumquiet.data

/** Summary of a backup file, shown before it is restored. */
data class BackupInfo(
    val name: String,
    val createdAt: Long,
    val groups: Int,
    val schedules: Int = 0,
)
