/* Stand-in for play-services-basement's Scope (sign-in needs Google Play services): a named OAuth scope. */
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
