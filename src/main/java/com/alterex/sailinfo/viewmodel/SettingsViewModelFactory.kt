/*
 * Builds SettingsViewModel instances with the two repositories given to the factory, and rejects
 * any other requested class with IllegalArgumentException.
 */
package com.alterex.sailinfo.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.data.SettingsRepository

class SettingsViewModelFactory(
    private val repository: SettingsRepository,
    private val liveDataRepository: LiveDataRepository
) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because isAssignableFrom confirms the requested type accepts a
     * SettingsViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(repository, liveDataRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
