/*
 * Backs the privacy settings screen. On creation it loads the current profile into a PrivacyState
 * holding six per-field privacy strings. The update methods change those values in memory only,
 * and savePrivacy sends all six back to the repository as one map. The UI reads state and sees
 * loading, saving, saved and error changes as they happen.
 */
package ru.syvano.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.data.repository.ProfileRepository

@HiltViewModel
class PrivacySettingsViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _state = MutableStateFlow(PrivacyState())
    val state: StateFlow<PrivacyState> = _state

    init { loadPrivacy() }

    private fun loadPrivacy() {
        viewModelScope.launch {
            profileRepository.getMyProfile()
                .onSuccess { profile ->
                    val p = profile.privacy ?: emptyMap()
                    // A missing privacy map, or any key whose value is not a String, falls back to
                    // "all". For example, privacy = {"city": 5} gives city = "all". A failed load
                    // resets to defaults with isLoading false and no error set.
                    _state.value = PrivacyState(
                        isLoading = false,
                        fio = p["fio"] as? String ?: "all",
                        gender = p["gender"] as? String ?: "all",
                        birthDate = p["birthDate"] as? String ?: "all",
                        city = p["city"] as? String ?: "all",
                        website = p["website"] as? String ?: "all",
                        bio = p["bio"] as? String ?: "all"
                    )
                }
                .onFailure { _state.value = PrivacyState(isLoading = false) }
        }
    }

    /**
     * Each setter copies the state and changes one field, so other fields and flags are kept.
     */
    fun updateFio(value: String) { _state.value = _state.value.copy(fio = value) }
    fun updateGender(value: String) { _state.value = _state.value.copy(gender = value) }
    fun updateBirthDate(value: String) { _state.value = _state.value.copy(birthDate = value) }
    fun updateCity(value: String) { _state.value = _state.value.copy(city = value) }
    fun updateWebsite(value: String) { _state.value = _state.value.copy(website = value) }
    fun updateBio(value: String) { _state.value = _state.value.copy(bio = value) }

    fun savePrivacy() {
        // The map is built from the state at call time, before the coroutine starts, so edits made
        // while the save runs are not sent.
        val current = _state.value
        val privacy = mapOf(
            "fio" to current.fio,
            "gender" to current.gender,
            "birthDate" to current.birthDate,
            "city" to current.city,
            "website" to current.website,
            "bio" to current.bio
        )
        viewModelScope.launch {
            // error is cleared before each attempt. saved is not reset here, so after one success
            // it stays true.
            _state.value = _state.value.copy(isSaving = true, error = null)
            profileRepository.updateProfile(ProfileUpdate(privacy = privacy))
                .onSuccess { _state.value = _state.value.copy(isSaving = false, saved = true) }
                .onFailure { e -> _state.value = _state.value.copy(isSaving = false, error = e.message) }
        }
    }
}
