package com.alterex.sailinfo

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

object ApiKeyManager {

    private const val TAG = "ApiKeyManager"
    /**
     * The file lives in the app's internal filesDir, with one "id,key,username" entry per line.
     */
    private const val API_KEYS_FILENAME = "api_keys_store.txt" // File to store all keys

    // Data class to hold Key and its ID
    data class ApiKeyEntry(val id: Int, val key: String, val username: String = "")

    /**
     * Loads all saved API keys from the file.
     *
     * @param context The application context to access internal storage.
     * @return List of ApiKeyEntry objects sorted by ID.
     * Returns an empty list if no keys are saved.
     */
    fun loadApiKeys(context: Context): MutableList<ApiKeyEntry> {
        val keysFile = File(context.filesDir, API_KEYS_FILENAME)
        val apiKeyEntries = mutableListOf<ApiKeyEntry>()

        if (!keysFile.exists()) {
            Log.i(TAG, "API keys file does not exist. Returning empty list.")
            return apiKeyEntries
        }

        try {
            BufferedReader(FileReader(keysFile)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // With limit 3, commas in the username stay inside the third part. The key
                    // ends at the second comma.
                    val parts = line!!.split(",", limit = 3) // Split into max 3 parts
                    if (parts.size >= 2) {
                        try {
                            // Only the id is trimmed. The key and username are kept exactly as
                            // stored, including spaces.
                            val id = parts[0].trim().toInt()
                            val key = parts[1]
                            val username = if (parts.size == 3) parts[2] else ""
                            apiKeyEntries.add(ApiKeyEntry(id, key, username))
                        } catch (e: NumberFormatException) {
                            Log.e(TAG, "Skipping malformed line (ID not a number)", e)
                        }
                    } else {
                        Log.w(TAG, "Skipping malformed line (not enough parts)")
                    }
                }
            }
        } catch (e: IOException) {
            // If reading fails partway, the lines already parsed are still returned.
            Log.e(TAG, "Error reading API keys file", e)
        }
        if (apiKeyEntries.size > 1)
            /**
             * sortBy is stable, so entries with duplicate ids keep their order in the file.
             */
            apiKeyEntries.sortBy { it.id } // Ensure consistent order
        Log.d(TAG, "Loaded ${apiKeyEntries.size} API keys from file.")
        return apiKeyEntries
    }

    /**
     * Saves (overwrites) all provided API keys to the file.
     * Each key is stored on a new line in the format ID,KEY,USERNAME.
     * This is a private helper for internal use.
     *
     * @param context The application context.
     * @param keys A list of ApiKeyEntry objects to save.
     * @return `true` if the file was written, `false` if writing failed.
     */
    private fun saveAllApiKeys(context: Context, keys: List<ApiKeyEntry>): Boolean {
        val keysFile = File(context.filesDir, API_KEYS_FILENAME)
        try {
            // 'false' in FileOutputStream constructor means overwrite, not append
            FileOutputStream(keysFile, false).use { fos ->
                keys.forEach { entry ->
                    fos.write("${entry.id},${entry.key},${entry.username}\n".toByteArray())
                }
            }
            Log.d(TAG, "Successfully saved all ${keys.size} API keys.")
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Error writing API keys to file", e)
            return false
        }
    }

    /**
     * Adds a new API key with an ID that is one higher than the current maximum,
     * then sorts and saves all keys.
     *
     * @param context   The application context.
     * @param apiKey    The new API key string to save.
     * @param username  The username stored with the key.
     * @return The ApiKeyEntry object that was saved, or null if the key is blank or not saved.
     */
    fun addNewApiKey(context: Context, apiKey: String, username: String): ApiKeyEntry? {
        // Only the key must be non-blank. An empty username is stored as an empty third field.
        if (apiKey.isBlank()) {
            Log.w(TAG, "Attempted to save a blank API key.")
            return null
        }

        val currentKeys = loadApiKeys(context)
        // Ids continue from the current maximum, or start at 1 when the list is empty. With ids 1,
        // 2, 5 the new id is 6. Deleting 6 makes the next add reuse 6.
        val newId = (currentKeys.maxOfOrNull { it.id } ?: 0) + 1
        val newEntry = ApiKeyEntry(newId, apiKey, username)

        currentKeys.add(newEntry)

        // Keep entries ordered by ID before saving.
        if (currentKeys.size > 1) {
            currentKeys.sortBy { it.id }
        }

        // The whole list is rewritten on every change. Nothing is appended.
        if (!saveAllApiKeys(context, currentKeys)) return null
        Log.d(TAG, "Added new API key with ID: $newId and User: $username")
        return newEntry
    }

    /**
     * Deletes an API key by its ID.
     * It reads all keys, filters out the one to be deleted, and rewrites the file.
     *
     * @param context The application context.
     * @param keyIdToDelete The ID of the key to be deleted.
     * @return `true` if a key was found and deleted and the file saved, `false` otherwise.
     */
    fun deleteApiKey(context: Context, keyIdToDelete: Int): Boolean {
        val currentKeys = loadApiKeys(context)
        val initialSize = currentKeys.size

        // This removes every entry with that id, including duplicates.
        val updatedKeys = currentKeys.filter { it.id != keyIdToDelete }

        if (updatedKeys.size < initialSize) {
            if (!saveAllApiKeys(context, updatedKeys)) return false // Save the filtered list
            Log.d(TAG, "Successfully deleted API key with ID: $keyIdToDelete.")
            return true
        } else {
            Log.w(TAG, "API key with ID: $keyIdToDelete not found for deletion.")
            return false
        }
    }

    /**
     * Retrieves an ApiKeyEntry by its ID.
     */
    fun getApiKeyById(context: Context, keyId: Int): ApiKeyEntry? {
        // The list is reloaded and sorted on each call, so with duplicate ids the first one in
        // file order is returned.
        return loadApiKeys(context).find { it.id == keyId }
    }

    /**
     * Updates an existing API key entry by its ID.
     *
     * @param context The application context.
     * @param id The ID of the key to update.
     * @param newKey The new API key string.
     * @param newUsername The new username.
     * @return `true` if the key was found, updated and saved, `false` otherwise.
     */
    fun updateApiKey(context: Context, id: Int, newKey: String, newUsername: String): Boolean {
        val currentKeys = loadApiKeys(context)
        // Only the first entry with a matching id is changed.
        val index = currentKeys.indexOfFirst { it.id == id }

        if (index != -1) {
            currentKeys[index] = currentKeys[index].copy(key = newKey, username = newUsername)
            if (!saveAllApiKeys(context, currentKeys)) return false
            Log.d(TAG, "Updated API key with ID: $id")
            return true
        }
        Log.w(TAG, "API key with ID: $id not found for update.")
        return false
    }
}
