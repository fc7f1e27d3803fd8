package com.dralevia.quantumquiet.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.io.File

/** App data kept as one JSON file, so backup/restore is one file. */
object Repo {
    private lateinit var file: File
    private val _data = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = _data

    @Synchronized
    fun init(ctx: Context) {
        // Only the first call picks the file and loads it; later calls do nothing.
        if (this::file.isInitialized) return
        file = File(ctx.applicationContext.filesDir, "quantumquiet.json")
        // An unreadable file leaves the defaults in place.
        try { if (file.exists()) _data.value = AppData.fromJson(JSONObject(file.readText())) } catch (e: Exception) {}
    }

    @Synchronized
    fun update(change: (AppData) -> AppData): AppData {
        val next = change(_data.value)
        // The data class equality check skips the disk write when nothing changed.
        if (next != _data.value) { _data.value = next; save(next) }
        return next
    }

    private fun save(d: AppData) {
        // Before init, changes stay in memory only.
        if (!this::file.isInitialized) return
        try {
            // Writing to a temp file first means a failed write leaves the old file whole. Save
            // errors are dropped, so the file can lag behind memory.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(d.toJson().toString())
            // if the rename fails, overwrite the file directly
            if (!tmp.renameTo(file)) { file.writeText(d.toJson().toString()); tmp.delete() }
        } catch (e: Exception) {}
    }

    fun exportJson(name: String): String =
        _data.value.toJson(false).put("backupName", name).put("createdAt", System.currentTimeMillis()).toString(2)

    fun peekBackup(text: String): BackupInfo? = try {
        val j = JSONObject(text)
        // Returns null for unparseable text or another app's file. An absent array counts as 0.
        if (j.optString("app") != "QuantumQuiet") null
        else BackupInfo(j.optString("backupName", "Backup"), j.optLong("createdAt"),
            j.optJSONArray("groups")?.length() ?: 0, j.optJSONArray("schedules")?.length() ?: 0)
    } catch (e: Exception) { null }

    /** Restore a backup, keeping this device's sessions and saved DND state, and re-arm its schedules. */
    fun restore(text: String): Boolean = try {
        val j = JSONObject(text)
        if (j.optString("app") != "QuantumQuiet") false
        else {
            val backup = AppData.fromJson(j)
            update { cur ->
                val now = System.currentTimeMillis()
                backup.copy(
                    sessions = cur.sessions,                 // never carry a backup's "Quiet Time is on" across
                    schedules = backup.schedules.map { it.rearmed(now) },
                    settings = backup.settings.copy(didSeed = true,
                        prevFilter = cur.settings.prevFilter, prevPolicy = cur.settings.prevPolicy)
                )
            }; true
        }
    } catch (e: Exception) { false }
}
