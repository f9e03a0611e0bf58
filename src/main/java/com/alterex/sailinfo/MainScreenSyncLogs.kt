/*
 * Delegates straight to syncLogsToDrive and suspends until it completes.
 */
package com.alterex.sailinfo

internal suspend fun MainActivity.syncLogsFromMainScreen() {
    syncLogsToDrive()
}
