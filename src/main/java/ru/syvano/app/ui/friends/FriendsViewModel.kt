/*
 * A Hilt ViewModel that keeps one FriendsState flow for the friends screen and updates it from
 * ProfileRepository calls started in viewModelScope. Creation starts the friend and pair-request
 * loads, reads the official flag once, and listens to socket events. Pair events reload both
 * lists. Search is debounced through a shared job and the last query seen. Contacts are loaded
 * only after the permission flag is set, and are then matched against the server.
 */
package ru.syvano.app.ui.friends

import android.content.ContentResolver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.contacts.ContactsReader
import ru.syvano.app.data.contacts.PhoneContact
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager

/**
 * Holds the friends list, user search, pair requests, contact matching and
 * invite state. Phone numbers from local contacts are sent for matching only
 * in their normalized form.
 */
@HiltViewModel
class FriendsViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val prefs: PrefsManager,
    private val wsClient: WebSocketClient,
) : ViewModel() {

    /** The screen's tabs. */
    enum class Tab { FRIENDS, REQUESTS, SEARCH, CONTACTS }

    /**
     * Each update copies the current value with only the named fields changed, so the other fields
     * keep what earlier calls wrote.
     */
    private val _state = MutableStateFlow(FriendsState())
    val state: StateFlow<FriendsState> = _state

    init {
        loadFriends()
        loadPairRequests()
        viewModelScope.launch {
            // firstOrNull takes a single emission, and a null result falls back to false, so later
            // changes to the preference are not followed.
            val off = prefs.isOfficial().firstOrNull() ?: false
            _state.value = _state.value.copy(isOfficialUser = off)
        }
        viewModelScope.launch {
            // This collection runs until the ViewModel is cleared. Any of the four pair events
            // reloads both lists, and every other event is ignored.
            wsClient.events.collect { ev ->
                when (ev) {
                    is ru.syvano.app.data.ws.WsEvent.PairRequest,
                    is ru.syvano.app.data.ws.WsEvent.PairAccepted,
                    is ru.syvano.app.data.ws.WsEvent.PairDeclined,
                    is ru.syvano.app.data.ws.WsEvent.PairBroken -> {
                        loadPairRequests()
                        loadFriends()
                    }
                    else -> {}
                }
            }
        }
    }

    fun loadFriends() {
        viewModelScope.launch {
            // isLoading is cleared in both the success and failure branches, so a failed call
            // never leaves the spinner on.
            _state.value = _state.value.copy(isLoading = true)
            profileRepository.getFriends()
                .onSuccess { list ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        friends = list.filter { it.token.isNotBlank() }
                            .distinctBy { it.token },
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(isLoading = false, error = e.message)
                }
        }
    }

    fun clearInviteError() {
        _state.value = _state.value.copy(inviteError = null)
    }

    fun loadPairRequests() {
        viewModelScope.launch {
            // Both a thrown exception and a failed Result are ignored, leaving the previous
            // pairRequests in place. Entries are deduplicated by sender in the same way as
            // friends.
            runCatching { profileRepository.pairRequests() }.onSuccess { res ->
                res.onSuccess { list ->
                    _state.value = _state.value.copy(
                        pairRequests = list.filter { it.from.isNotBlank() }.distinctBy { it.from }
                    )
                }
            }
        }
    }

    fun respondPair(from: String, accept: Boolean) {
        viewModelScope.launch {
            // The outcome of the response is not inspected; both lists are reloaded afterwards
            // either way.
            profileRepository.pairRespond(from, accept)
            loadPairRequests()
            loadFriends()
        }
    }

    /**
     * These two fields are shared by successive search calls. searchJob is the pending debounced
     * search, if there is one.
     */
    private var latestQuery: String = ""
    private var searchJob: Job? = null

    fun search(query: String) {
        // Remember the latest query; a debounced search for an older one is dropped.
        latestQuery = query
        searchJob?.cancel()
        // Queries shorter than two characters clear the results at once. For example, "a" clears
        // them, while "ab" searches after 300 ms.
        if (query.length < 2) {
            _state.value = _state.value.copy(searchResults = emptyList(), isSearching = false)
            return
        }
        searchJob = viewModelScope.launch {
            delay(300) // debounce
            // Only the newest query may reach the server. A typed-over query was normally
            // cancelled above, but a job that has already passed its delay cannot be
            // cancelled mid-check, so this comparison catches the rest.
            if (query != latestQuery) return@launch
            _state.value = _state.value.copy(isSearching = true)
            profileRepository.searchUsers(query).onSuccess { found ->
                val already = _state.value.friends.map { it.token }.toSet()
                _state.value = _state.value.copy(
                    isSearching = false,
                    searchResults = found.map { it.copy(isFriend = it.token in already) },
                )
            }.onFailure {
                // On failure, the previous search results stay as they were.
                _state.value = _state.value.copy(isSearching = false)
            }
        }
    }

    fun addFriend(token: String) {
        viewModelScope.launch {
            profileRepository.addFriend(token)
            // loadFriends launches its own coroutine, so the refreshed friends list may arrive
            // after the flags below are set.
            loadFriends()
            // Reflect the new relationship in both search results and matches.
            _state.value = _state.value.copy(
                searchResults = _state.value.searchResults.map {
                    if (it.token == token) it.copy(isFriend = true) else it
                },
                matched = _state.value.matched.mapValues { (_, f) ->
                    if (f.token == token) f.copy(isFriend = true) else f
                },
            )
        }
    }

    fun removeFriend(token: String) {
        viewModelScope.launch {
            profileRepository.removeFriend(token)
            // Unlike addFriend, this leaves the isFriend flags in search results and matches
            // unchanged.
            loadFriends()
        }
    }

    fun setContactsPermission(granted: Boolean) {
        // loadContacts does nothing until this flag has been set to true.
        _state.value = _state.value.copy(contactsPermission = granted)
    }

    /** Read contacts on-device, then match their phones against our server. */
    fun loadContacts(resolver: ContentResolver?) {
        // A null resolver or a missing permission returns without changing any state.
        if (resolver == null || !_state.value.contactsPermission) return
        viewModelScope.launch {
            _state.value = _state.value.copy(contactsLoading = true)
            // A read failure is treated as no contacts, which also skips matching.
            val contacts = runCatching { ContactsReader.read(resolver) }.getOrDefault(emptyList())
            _state.value = _state.value.copy(contacts = contacts, contactsLoading = false)
            if (contacts.isNotEmpty()) matchContacts(contacts)
        }
    }

    private fun matchContacts(contacts: List<PhoneContact>) {
        viewModelScope.launch {
            // Only the normalized numbers are sent. The returned users are keyed by their phone
            // field, and a later user with the same phone replaces an earlier one.
            profileRepository.matchContacts(contacts.map { it.normalized })
                .onSuccess { users ->
                    _state.value = _state.value.copy(matched = users.associateBy { it.phone })
                }
                .onFailure { e -> _state.value = _state.value.copy(error = e.message) }
        }
    }

    /**
     * On success, the phone is added to invited and remainingInvites takes the server's count. A
     * failure sets only inviteError, which clearInviteError resets.
     */
    fun invite(phone: String) {
        viewModelScope.launch {
            profileRepository.invitePhone(phone)
                .onSuccess { res ->
                    _state.value = _state.value.copy(
                        invited = _state.value.invited + phone,
                        remainingInvites = res.remaining,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(inviteError = e.message)
                }
        }
    }
}
