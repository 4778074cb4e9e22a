/*
 * Holds the city summary and a loading flag as state flows. A load starts on creation, and another
 * runs on each call to refresh.
 */
package ru.syvano.app.ui.city

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import ru.syvano.app.data.model.CitySummary
import ru.syvano.app.data.repository.ChatRepository

@HiltViewModel
class CityViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : ViewModel() {
    private val _state = MutableStateFlow(CitySummary())
    val state: StateFlow<CitySummary> = _state

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Loading is set before the request and cleared after it, whether the request
            // succeeded, returned a failure or threw.
            _loading.value = true
            try {
                // Only a success result replaces the summary, so a failure result leaves the
                // previous one in place.
                chatRepository.getCity()
                    .onSuccess { _state.value = it }
            } catch (e: Exception) {
                // a failed load keeps the previous summary
            }
            _loading.value = false
        }
    }
}
