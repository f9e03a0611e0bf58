/*
 * Stand-in for play-services-auth's token call (a Google sign-in service that needs Google Play
 * services). Only the members that google-api-client-android's GoogleAccountCredential calls. The
 * token is the one Android's AccountManager holds for the account and scope (what consent leaves
 * there); with none, consent is asked for through UserRecoverableAuthException.
 */
package com.google.android.gms.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, private val intent: Intent?) : GoogleAuthException(message) {
    fun getIntent(): Intent? = intent?.let { Intent(it) }
}

class GooglePlayServicesAvailabilityException(private val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent) {
    fun getConnectionStatusCode() = connectionStatusCode
}

object GoogleAuthUtil {
    const val GOOGLE_ACCOUNT_TYPE = "com.google"
    const val CONSENT_ACTION = "com.google.android.gms.auth.CONSENT"

    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String): String {
        val manager = AccountManager.get(context)
        val account = manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull { it.name == accountName }
            ?: throw GoogleAuthException("BadUsername")
        return manager.peekAuthToken(account, scope)
            ?: throw UserRecoverableAuthException(
                "NeedPermission",
                Intent(CONSENT_ACTION).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope)
            )
    }

    @JvmStatic
    fun clearToken(context: Context, token: String) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token)
    }

    internal fun signedInAccount(context: Context): Account? =
        AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull()
}
