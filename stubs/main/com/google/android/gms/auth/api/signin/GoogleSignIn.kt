/*
 * Stand-in for play-services-auth's Google sign-in (needs Google Play services). Only the members the
 * app calls. The signed-in account is the device's Google account in Android's AccountManager; with
 * none, the sign-in intent is what the app starts.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.common.api.Scope

class GoogleSignInAccount internal constructor(val account: Account?) {
    val email: String? get() = account?.name
}

class GoogleSignInOptions private constructor(val scopes: List<Scope>, val requestEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()
        private var email = options.requestEmail

        fun requestEmail() = apply { email = true }

        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }

        fun build() = GoogleSignInOptions(scopes.toList(), email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptyList(), false)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(SIGN_IN_ACTION).putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())

    companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

object GoogleSignIn {
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        GoogleAuthUtil.signedInAccount(context)?.let { GoogleSignInAccount(it) }

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}
