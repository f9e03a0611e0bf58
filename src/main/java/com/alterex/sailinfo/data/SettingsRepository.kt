/*
 * Stores AppSettings as JSON in the app's private files directory, doing all file work on the IO
 * dispatcher. A missing or unreadable file yields default settings, and write errors are printed
 * rather than thrown.
 */
package com.alterex.sailinfo.data

import android.content.Context
import com.alterex.sailinfo.model.AppSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SettingsRepository(private val context: Context) {
    /**
     * Unknown keys are ignored, so a file holding fields that AppSettings does not declare still
     * decodes instead of reverting to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    private val settingsFile = File(context.filesDir, "settings.json")

    suspend fun loadSettings(): AppSettings {
        return withContext(Dispatchers.IO) {
            if (settingsFile.exists()) {
                try {
                    val jsonString = settingsFile.readText()
                    json.decodeFromString(AppSettings.serializer(), jsonString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppSettings()
                }
            } else {
                AppSettings()
            }
        }
    }

    suspend fun saveSettings(settings: AppSettings) {
        withContext(Dispatchers.IO) {
            try {
                val jsonString = json.encodeToString(AppSettings.serializer(), settings)
                // writeText replaces the whole file on each save.
                settingsFile.writeText(jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
