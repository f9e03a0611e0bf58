/*
 * Runs Robolectric tests of the Drive log sync in MainActivity against a local DriveServer stub.
 * JUnit creates a new instance for each test, so every test gets its own server, activity and
 * account state. Each test writes log files into the activity's external files directory, sets up
 * the account and token through the shadow AccountManager, and starts a sync from the button or by
 * calling syncLogsToDrive. It then checks syncStatus, the started intents and the stub's files.
 * The cases are a first and a repeat sync, a read-only folder, a missing token that leads to
 * consent, and no account, which leads to sign-in.
 */
package com.alterex.sailinfo

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriveServer

@RunWith(RobolectricTestRunner::class)
class DriveSyncTest {
    private val drive = DriveServer().start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val accounts = AccountManager.get(activity)
    private val account = Account("sailor@example.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)
    /**
     * Token type the tests store the auth token under. The consent test shows that a token stored
     * under this type is what lets the sync proceed.
     */
    private val scope = "oauth2: ${MainActivity.DRIVE_FILE_SCOPE}"

    /**
     * Creates SailInfo_Log_<name>.txt containing "log <name>\n", which is the text uploaded() is
     * compared against.
     */
    private fun log(name: String) = File(activity.getExternalFilesDir(null), "SailInfo_Log_$name.txt").apply { writeText("log $name\n") }

    /**
     * Lists uploaded files as name and content pairs, leaving out folders.
     */
    private fun uploaded() = drive.files.filter { it.mimeType != DriveServer.FOLDER }.map { it.name to String(it.content!!) }

    /**
     * Without a token, the account exists but has no stored auth token.
     */
    private fun signIn(withToken: Boolean) {
        shadowOf(accounts).addAccount(account)
        if (withToken) accounts.setAuthToken(account, scope, "token-1")
    }

    @Test
    fun syncFromTheMainScreenUploadsOnlyLogsNotYetInTheFolder() {
        signIn(withToken = true)
        log("20260101_090000"); log("20260101_100000")
        TestUi.clickText("Sync logs to Drive")
        // The first run is awaited only by its status prefix; the exact file contents are checked
        // after it.
        TestUi.waitUntil("first sync", detail = { activity.syncStatus.value to drive.files }) { activity.syncStatus.value.startsWith("Logs synced") }
        val folder = drive.files.single { it.mimeType == DriveServer.FOLDER }
        assertEquals(MainActivity.DRIVE_FOLDER_NAME, folder.name)
        assertEquals(listOf("SailInfo_Log_20260101_090000.txt" to "log 20260101_090000\n", "SailInfo_Log_20260101_100000.txt" to "log 20260101_100000\n"), uploaded())
        // Every uploaded file has exactly one parent: the sync folder.
        assertEquals(setOf(listOf(folder.id)), drive.files.filter { it != folder }.map { it.parents }.toSet())

        log("20260102_090000")
        TestUi.clickText("Sync logs to Drive")
        // On the second sync only the new log is uploaded, and the two earlier ones are counted as
        // already in Drive, giving three files in total.
        TestUi.waitUntil("second sync") { activity.syncStatus.value == "Logs synced: 1 uploaded, 2 already in Drive" }
        assertEquals(3, uploaded().size)
    }

    @Test
    fun aFolderWithoutWriteAccessGetsNoUpload() {
        signIn(withToken = true)
        // The folder already exists but does not allow children, so the sync must stop before
        // uploading.
        drive.addFolder(MainActivity.DRIVE_FOLDER_NAME, canAddChildren = false)
        log("20260101_090000")
        // runBlocking waits for the sync to finish, so the status can be asserted straight away.
        runBlocking { activity.syncLogsToDrive() }
        assertEquals("No write access to the Drive folder ${MainActivity.DRIVE_FOLDER_NAME}", activity.syncStatus.value)
        assertEquals(emptyList<Any>(), uploaded())
    }

    @Test
    fun consentIsAskedForAndTheSyncRunsOnceGiven() {
        signIn(withToken = false)
        log("20260101_090000")
        runBlocking { activity.syncLogsToDrive() }
        // With no token, the sync starts the consent activity for a result and uploads nothing
        // yet.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleAuthUtil.CONSENT_ACTION, consent.intent.action)
        assertEquals(emptyList<Any>(), uploaded())
        // The token is stored before the OK result is delivered, so the resumed sync finds it and
        // uploads the single log.
        accounts.setAuthToken(account, scope, "token-1")
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        TestUi.waitUntil("sync after consent") { uploaded().size == 1 }
    }

    @Test
    fun withoutAnAccountSignInIsStarted() {
        // No account was added, so sign-in is started and the stub stays empty.
        runBlocking { activity.syncLogsToDrive() }
        assertEquals(GoogleSignInClient.SIGN_IN_ACTION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(emptyList<Any>(), drive.files)
    }
}
