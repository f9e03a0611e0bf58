/*
 * Delegates straight to syncLogsToDrive and suspends until it returns.
 */
package com.alterex.sailinfo

internal suspend fun MainActivity.syncLogsAfterDriveAuth() {
    syncLogsToDrive()
}
