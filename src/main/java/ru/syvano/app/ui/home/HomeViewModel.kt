/*
 * Loads the home screen's products, city and sky total through the chat repository and publishes
 * them as one HomeState flow. Construction starts all three loads, each in its own coroutine, so
 * their results may arrive in any order; each writes back by copying the current state and
 * changing only its own fields.
 */
package ru.syvano.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : ViewModel() {

    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state

    init {
        loadProducts()
        loadCity()
        loadSky()
    }

    /**
     * The sky total keeps its previous value, 0 at start, when the call fails or throws.
     */
    fun loadSky() {
        viewModelScope.launch {
            try {
                chatRepository.getSky()
                    .onSuccess { stats ->
                        _state.value = _state.value.copy(skyTotal = stats.total)
                    }
                    .onFailure { /* не критично */ }
            } catch (e: Exception) {
                // не критично
            }
        }
    }

    /**
     * Same pattern as loadSky: the city keeps its previous value on failure or exception.
     */
    fun loadCity() {
        viewModelScope.launch {
            try {
                chatRepository.getCity()
                    .onSuccess { summary ->
                        _state.value = _state.value.copy(city = summary)
                    }
                    .onFailure { _ ->
                        // не критично
                    }
            } catch (e: Exception) {
                // не критично
            }
        }
    }

    fun loadProducts() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)

            // Names containing Android or iPhone in any letter case are dropped, so "ANDROID Kit"
            // is removed.
            chatRepository.getProducts()
                .onSuccess { products ->
                    // Скрываем Android и iPhone
                    val filtered = products.filter { product ->
                        !product.name.contains("Android", ignoreCase = true) &&
                        !product.name.contains("iPhone", ignoreCase = true)
                    }
                    _state.value = _state.value.copy(isLoading = false, products = filtered)
                }
                .onFailure {
                    // On failure the products are cleared, so a list loaded earlier is not kept.
                    _state.value = _state.value.copy(isLoading = false, products = emptyList())
                }
        }
    }
}
