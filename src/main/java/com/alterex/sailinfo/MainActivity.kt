/*
 * Sets up the drawer, database path, location permission and two activity-result launchers in
 * onCreate, then draws one of three composables chosen by the screen state. Drawer and menu
 * choices either assign that state, which recomposes compose_view in place, or start a separate
 * activity. Log sync is a loop across launchers: syncLogsToDrive may hand off to sign-in or Drive
 * consent, and each launcher's success callback runs a sync again. The composables read screen,
 * syncStatus, liveDataRepository and lifecycleScope from this activity.
 */
package com.alterex.sailinfo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.data.SettingsRepository
import com.alterex.sailinfo.databinding.ActivityMainBinding
import com.alterex.sailinfo.util.DriveServiceHelper
import com.alterex.sailinfo.viewmodel.SettingsViewModel
import com.alterex.sailinfo.viewmodel.SettingsViewModelFactory
import com.alterex.sailinfo.viewmodel.StartLineViewModel
import com.alterex.sailinfo.viewmodel.StartLineViewModelFactory
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import kotlinx.coroutines.launch

/**
 * Launcher activity: toolbar, navigation drawer and the Compose screens (main, start line,
 * settings) shown in compose_view; the other screens are activities of their own.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Only these three screens are drawn inside compose_view; choosing one never starts a new
     * activity.
     */
    enum class Screen { MAIN, START_LINE, SETTINGS }

    private lateinit var binding: ActivityMainBinding
    /**
     * Compose state, so assigning it from the drawer or options menu recomposes the setContent
     * block and swaps the screen.
     */
    internal val screen = mutableStateOf(Screen.MAIN)
    /**
     * Last Drive sync message, written only by reportSync; the main screen shows it when it is
     * non-empty.
     */
    internal val syncStatus = mutableStateOf("")
    /**
     * Resolved lazily and cached, so both view-model factories and the main screen get the same
     * repository object from this property.
     */
    internal val liveDataRepository by lazy { LiveDataRepository.getInstance(this) }
    /**
     * The factory runs only when the view model is first created for this activity, not again
     * after a configuration change.
     */
    internal val startLineViewModel: StartLineViewModel by viewModels {
        StartLineViewModelFactory(SettingsRepository(applicationContext), liveDataRepository, applicationContext)
    }
    /**
     * Gets its own SettingsRepository instance but shares the activity's live data repository with
     * the start line view model.
     */
    internal val settingsViewModel: SettingsViewModel by viewModels {
        SettingsViewModelFactory(SettingsRepository(applicationContext), liveDataRepository)
    }
    /**
     * Assigned in onCreate; launching either one before that would throw because they are
     * lateinit.
     */
    private lateinit var signInLauncher: ActivityResultLauncher<Intent>
    private lateinit var driveAuthLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // syncState runs after the listener is added so the toolbar icon matches the drawer's
        // current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        // The drawer closes first, and openDrawerItem's Boolean tells the navigation view whether
        // to mark the item as selected.
        binding.navView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            openDrawerItem(item.itemId)
        }
        binding.textViewAppVersion.text = "Version ${BuildConfig.VERSION_NAME}"

        // Runs on every launch; the table statement is idempotent, so repeat runs change nothing.
        openWaypointDatabase()

        // Fine and coarse location are requested together, and only while fine location is not
        // granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        }

        // registerForActivityResult has to be called before the activity is started, which is why
        // both launchers are created here. A successful sign-in runs the sync again, now with an
        // account.
        signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) lifecycleScope.launch { syncLogsToDrive() }
        }
        // A cancelled consent screen does nothing; only RESULT_OK resumes the upload.
        driveAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) lifecycleScope.launch { syncLogsAfterDriveAuth() }
        }

        // The when block reads screen.value, so each change to it recomposes and draws the
        // matching screen.
        binding.composeView.setContent {
            MaterialTheme {
                when (screen.value) {
                    Screen.MAIN -> MainScreen()
                    Screen.START_LINE -> StartLineScreen(startLineViewModel)
                    Screen.SETTINGS -> SettingsScreen(settingsViewModel)
                }
            }
        }
    }

    /** The app's SQLite file, shared with the waypoint screens through ConnectionClass. */
    private fun openWaypointDatabase() {
        // The parent directory may not exist on a fresh install, so it is created before SQLite
        // opens the file.
        val dbFile = getDatabasePath(DB_NAME)
        dbFile.parentFile?.mkdirs()
        ConnectionClass.db_name = DB_NAME
        ConnectionClass.myFile = dbFile
        // use closes this connection once the table exists; only the file and its name are kept in
        // ConnectionClass.
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS waypoint (wpId INTEGER PRIMARY KEY AUTOINCREMENT, wpName TEXT, " +
                    "wpLatDDM TEXT, wpLatDMS TEXT, wpLatDD TEXT, wpLongDDM TEXT, wpLongDMS TEXT, wpLongDD TEXT)"
            )
        }
    }

    private fun openDrawerItem(itemId: Int): Boolean {
        // Home and start line return early from inside the when, changing only the Compose screen.
        // Unknown ids return false, so the item is not selected.
        val activity = when (itemId) {
            R.id.nav_home -> { screen.value = Screen.MAIN; return true }
            R.id.nav_startline -> { screen.value = Screen.START_LINE; return true }
            R.id.nav_waypoints -> WaypointsActivity::class.java
            R.id.nav_sailchoice -> SailChoiceActivity::class.java
            R.id.nav_routes -> RoutesActivity::class.java
            R.id.nav_weatherdata -> WeatherDataActivity::class.java
            R.id.nav_irish_tidal_data -> IrishTidalDataActivity::class.java
            R.id.nav_about -> AboutActivity::class.java
            else -> return false
        }
        startActivity(Intent(this, activity))
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Settings is a Compose screen, so it is selected by state rather than by starting an
        // activity.
        if (item.itemId == R.id.action_settings) {
            screen.value = Screen.SETTINGS
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uploads each NMEA/start-line log (SailInfo_Log_*.txt in the external files dir) that the app's
     * Drive folder does not hold yet. Without a signed-in account it starts sign-in; when Drive
     * needs the user's consent it asks for it and syncs again once given.
     */
    suspend fun syncLogsToDrive() {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // With no account, sign-in is started and the method returns; the upload continues in the
        // signInLauncher callback.
        if (account == null) {
            // The drive.file scope grants access only to files the app creates or opens.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(DRIVE_FILE_SCOPE))
                .build()
            reportSync("Sign in to Google to sync logs")
            signInLauncher.launch(GoogleSignIn.getClient(this, options).signInIntent)
            return
        }
        val helper = DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(this, account))
        try {
            // The folder is created only when the name search finds nothing; null means both steps
            // failed.
            val folderId = helper.findFolderByName(DRIVE_FOLDER_NAME) ?: helper.createFolder(DRIVE_FOLDER_NAME)
            if (folderId == null) {
                reportSync("Could not find or create the Drive folder $DRIVE_FOLDER_NAME")
                return
            }
            if (!helper.validateFolderAccess(folderId)) {
                reportSync("No write access to the Drive folder $DRIVE_FOLDER_NAME")
                return
            }
            // A missing external files dir or a null listing gives an empty list, and files upload
            // in name order.
            val logs = getExternalFilesDir(null)
                ?.listFiles { file -> file.name.startsWith("SailInfo_Log_") && file.name.endsWith(".txt") }
                .orEmpty().sortedBy { it.name }
            var uploaded = 0
            for (file in logs) {
                // Files are matched by name only. For example, with 5 logs of which 2 are already
                // in the folder, the report reads "3 uploaded, 2 already in Drive".
                if (!helper.isFileInFolder(file.name, folderId)) {
                    helper.uploadFileToFolder(file, folderId)
                    uploaded++
                }
            }
            reportSync("Logs synced: $uploaded uploaded, ${logs.size - uploaded} already in Drive")
        } catch (e: UserRecoverableAuthIOException) {
            // This catch has to come before the general one, because this exception is also an
            // Exception and would otherwise be reported as a failure.
            reportSync("Drive access needs your consent")
            // The exception's intent opens the consent screen, and driveAuthLauncher's callback
            // retries once consent is given.
            driveAuthLauncher.launch(e.intent)
        } catch (e: Exception) {
            reportSync("Log sync failed: ${e.message}")
        }
    }

    /**
     * The message goes to both the Compose state and a long Toast. The callers here run in
     * lifecycleScope, which uses the main thread.
     */
    private fun reportSync(message: String) {
        syncStatus.value = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val DB_NAME = "sailinfo.db"
        const val DRIVE_FOLDER_NAME = "SailInfo Logs"
        const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
        private const val LOCATION_PERMISSION_REQUEST = 1
    }
}
