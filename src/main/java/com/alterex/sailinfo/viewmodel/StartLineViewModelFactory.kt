/*
 * Builds a StartLineViewModel for ViewModelProvider, passing it the settings repository, live-data
 * repository and context held by this factory; any other requested class is rejected.
 */
package com.alterex.sailinfo.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.data.SettingsRepository

/** Factory constructor for StartLineViewModel */
class StartLineViewModelFactory(
    private val settingsRepository: SettingsRepository,
    private val liveDataRepository: LiveDataRepository,
    private val context: Context,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of StartLineViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(StartLineViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StartLineViewModel(
                settingsRepository,
                liveDataRepository,
                context,
            ) as T
        }
        // Reached for any class not assignable from StartLineViewModel.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
