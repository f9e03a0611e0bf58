/*
 * Wraps a Drive client so coroutine callers can upload text files into a folder, check whether a
 * named file is already there, confirm write access to a folder, and find or create folders by
 * name. Every call switches to Dispatchers.IO, runs one blocking request and asks only for the
 * fields it reads. The companion builds the Drive client from a signed-in account, and that client
 * is then passed to the constructor. Errors become readable text through parseDriveError: the
 * upload rethrows them, the lookups return false or null, and the three folder methods let
 * UserRecoverableAuthIOException through unchanged.
 */
package com.alterex.sailinfo.util

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DriveServiceHelper(private val driveService: Drive) {

    /**
     * Returns the new file's id. On any failure it throws a plain Exception carrying only the
     * parsed message, so callers cannot catch specific Drive or auth exception types; the original
     * is only logged.
     */
    suspend fun uploadFileToFolder(file: File, folderId: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Attempting Drive upload: ${file.name} to folder $folderId")
            
            // Listing the one folder id as the parent places the new file inside that folder.
            val metadata = com.google.api.services.drive.model.File()
                .setName(file.name)
                .setParents(Collections.singletonList(folderId))

            // The content is always sent as text/plain, whatever the file's extension.
            val mediaContent = FileContent("text/plain", file)
            val uploadedFile = driveService.files().create(metadata, mediaContent)
                .setFields("id")
                .execute()
                
            Log.d(TAG, "Drive API Success! Created file ID: ${uploadedFile.id}")
            uploadedFile.id
        } catch (e: Exception) {
            val errorMsg = parseDriveError(e)
            Log.e(TAG, "Drive API Failure during upload: $errorMsg", e)
            throw Exception(errorMsg) // Rethrow with the parsed message
        }
    }

    suspend fun isFileInFolder(fileName: String, folderId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Matches an exact name among the folder's non-trashed children. Both values are
            // escaped so a quote cannot close the literal early; for example, O'Brien.txt is sent
            // as O\'Brien.txt.
            val query = "name = '${escapeQuery(fileName)}' and '${escapeQuery(folderId)}' in parents and trashed = false"
            val result = driveService.files().list()
                .setQ(query)
                .setFields("files(id, name)")
                .execute()
            // A null list and an empty list both mean no match.
            val exists = !result.files.isNullOrEmpty()
            Log.d(TAG, "Check if '$fileName' exists in Drive folder $folderId: $exists")
            exists
        } catch (e: Exception) {
            Log.e(TAG, "Failed to query Drive for file: ${parseDriveError(e)}")
            // Any error, auth errors included, yields false, so a failed query looks the same as a
            // missing file.
            false
        }
    }

    suspend fun validateFolderAccess(folderId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Validating access to folder: $folderId")
            val folder = driveService.files().get(folderId)
                .setFields("id, name, capabilities/canAddChildren")
                .execute()
                
            // A missing capabilities object or a null canAddChildren both count as no write
            // access.
            val canWrite = folder.capabilities?.canAddChildren ?: false
            Log.d(TAG, "Folder found: ${folder.name}, canAddChildren: $canWrite")
            canWrite
        } catch (e: Exception) {
            // This exception is rethrown so the caller can prompt the user to grant consent
            // instead of treating the folder as unreachable.
            if (e is UserRecoverableAuthIOException) throw e // Left for the caller to resolve
            val errorMsg = parseDriveError(e)
            Log.e(TAG, "Folder validation FAILED for $folderId: $errorMsg")
            false
        }
    }

    suspend fun findFolderByName(folderName: String): String? = withContext(Dispatchers.IO) {
        try {
            val query = "name = '${escapeQuery(folderName)}' and mimeType = 'application/vnd.google-apps.folder' and trashed = false"
            val folders = driveService.files().list()
                .setQ(query)
                .setFields("files(id, name)")
                .execute()
            // With no parent filter, the name can match a folder anywhere the credential can see.
            // If several match, the first one in the response wins.
            folders.files.firstOrNull()?.id.also {
                Log.d(TAG, "Find folder '$folderName': $it")
            }
        } catch (e: Exception) {
            if (e is UserRecoverableAuthIOException) throw e
            Log.e(TAG, "Failed to find folder: ${parseDriveError(e)}")
            null
        }
    }

    /**
     * No parent is set and existing folders are not checked, so calling this twice creates two
     * folders with the same name; looking one up with findFolderByName first avoids that.
     */
    suspend fun createFolder(folderName: String): String? = withContext(Dispatchers.IO) {
        try {
            val metadata = com.google.api.services.drive.model.File()
                .setName(folderName)
                .setMimeType("application/vnd.google-apps.folder")
                
            val folder = driveService.files().create(metadata)
                .setFields("id")
                .execute()
                
            Log.d(TAG, "Created folder '$folderName' with ID: ${folder.id}")
            folder.id
        } catch (e: Exception) {
            if (e is UserRecoverableAuthIOException) throw e
            Log.e(TAG, "Failed to create folder: ${parseDriveError(e)}")
            null
        }
    }

    private fun parseDriveError(e: Exception): String {
        return when (e) {
            is GoogleJsonResponseException -> {
                val statusCode = e.statusCode
                // A 404 whose details say "File not found" becomes "API Error 404: File not
                // found". Without details, the exception's own message is used instead.
                val message = e.details?.message ?: e.message
                "API Error $statusCode: $message"
            }
            else -> e.localizedMessage ?: e.javaClass.simpleName
        }
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private fun escapeQuery(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    companion object {
        private const val TAG = "DriveServiceHelper"

        fun getGoogleDriveService(context: Context, account: GoogleSignInAccount): Drive {
            // The drive.file scope limits access to files this app created or opened. Setting
            // selectedAccount binds the token requests to the signed-in user.
            val credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singletonList("https://www.googleapis.com/auth/drive.file")
            ).apply {
                selectedAccount = account.account
            }

            return Drive.Builder(
                NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            ).setApplicationName("SailInfo").build()
        }
    }
}
