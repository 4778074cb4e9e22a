/*
 * Keeps every setting in one Preferences DataStore. Reads are Flows over string keys, and writes
 * go through put, which applies all the given pairs in one edit. Room settings build their keys
 * from the room type, so each type has its own name, cover, background and angels. cachedSid
 * copies the stored sid: initSidCache fills it, saveSession sets it and clearAll resets it.
 */
package ru.syvano.app.util

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for this file name, shared however often the property is read.
 */
private val Context.prefsStore by preferencesDataStore("milana_prefs")

/**
 * The app's stored settings: the session (sid, token, fio, role), profile flags, the device id,
 * the push token and the host's room drafts per room type. The sid is also kept in memory
 * (cachedSid) so that the HTTP and socket code can read it without blocking.
 */
@Singleton
class PrefsManager @Inject constructor(@ApplicationContext context: Context) {
    private val store = context.prefsStore
    // data emits the whole snapshot after any edit, so each Flow below emits again even when its
    // own key did not change.
    private val data = store.data

    // Null before initSidCache and after clearAll.
    @Volatile
    var cachedSid: String? = null
        private set

    private fun string(name: String): Flow<String?> = data.map { it[stringPreferencesKey(name)] }
    // One edit per call, so saveSession's four keys are written together.
    private suspend fun put(vararg pairs: Preferences.Pair<*>) {
        store.edit { it.putAll(*pairs) }
    }

    val sid: Flow<String?> = string("sid")
    val token: Flow<String?> = string("token")
    val myNickname: Flow<String?> = string("nickname")
    // An absent key and a saved null both read as "", since saveOfficialExpires stores null as "".
    val officialExpires: Flow<String> = string("official_expires").map { it.orEmpty() }
    val pinEnabled: Flow<Boolean> = data.map { it[booleanPreferencesKey("pin_enabled")] ?: false }
    val deviceId: Flow<String?> = string("device_id")
    val roomMode: Flow<String?> = string("room_mode")
    // Null when never saved.
    val roomHunger: Flow<Int?> = data.map { it[intPreferencesKey("room_hunger")] }
    val roomHungerMonth: Flow<String?> = string("room_hunger_month")

    fun getFio(): Flow<String?> = string("fio")
    fun getFcmToken(): Flow<String?> = string("fcm_token")
    fun isOfficial(): Flow<Boolean> = data.map { it[booleanPreferencesKey("official")] ?: false }

    // For type "x" the key is "room_x_name"; the cover, bg and angels keys follow the same
    // pattern.
    fun roomName(type: String): Flow<String?> = string("room_${type}_name")
    fun roomCover(type: String): Flow<String?> = string("room_${type}_cover")
    fun roomBg(type: String): Flow<String?> = string("room_${type}_bg")
    // "a,,b" gives ["a","b"] because empty items are dropped; a stored "" gives an empty list, and
    // an absent key gives null.
    fun roomAngels(type: String): Flow<List<String>?> =
        string("room_${type}_angels").map { s -> s?.split(',')?.filter { it.isNotEmpty() } }

    /** Loads the stored sid into memory once at start-up. */
    suspend fun initSidCache() {
        // firstOrNull takes the current stored value, null when none is saved.
        cachedSid = sid.firstOrNull()
    }

    suspend fun saveSession(sid: String, token: String, fio: String, role: String) {
        put(stringPreferencesKey("sid") to sid, stringPreferencesKey("token") to token,
            stringPreferencesKey("fio") to fio, stringPreferencesKey("role") to role)
        // Set only after the edit returns, so a failed write leaves the cache unchanged.
        cachedSid = sid
    }

    suspend fun saveFio(fio: String) = put(stringPreferencesKey("fio") to fio)
    suspend fun saveNickname(nickname: String) = put(stringPreferencesKey("nickname") to nickname)
    suspend fun saveOfficial(official: Boolean) = put(booleanPreferencesKey("official") to official)
    suspend fun saveOfficialExpires(expires: String?) = put(stringPreferencesKey("official_expires") to expires.orEmpty())
    suspend fun setPinEnabled(enabled: Boolean) = put(booleanPreferencesKey("pin_enabled") to enabled)
    suspend fun saveFcmToken(token: String) = put(stringPreferencesKey("fcm_token") to token)

    /** The device id is made once and then always read back. */
    suspend fun generateDeviceId(): String = deviceId.first() ?: UUID.randomUUID().toString().also {
        put(stringPreferencesKey("device_id") to it)
    }

    suspend fun saveRoomMode(mode: String) = put(stringPreferencesKey("room_mode") to mode)

    // All four keys go in one edit; the angels list is joined with commas for roomAngels to split.
    suspend fun saveRoomType(type: String, name: String, cover: String, bg: String, angels: List<String>) = put(
        stringPreferencesKey("room_${type}_name") to name,
        stringPreferencesKey("room_${type}_cover") to cover,
        stringPreferencesKey("room_${type}_bg") to bg,
        stringPreferencesKey("room_${type}_angels") to angels.joinToString(","),
    )

    // Hunger and its month are written in one edit, so they are saved together.
    suspend fun saveHunger(hunger: Int, month: String) =
        put(intPreferencesKey("room_hunger") to hunger, stringPreferencesKey("room_hunger_month") to month)

    /** Clears everything but the device's push token, which outlives a sign-out (the next sign-in registers it). */
    suspend fun clearAll() {
        // The token is read and restored inside the same edit, so no other write comes between the
        // clear and the restore.
        store.edit { p -> val fcm = p[stringPreferencesKey("fcm_token")]; p.clear(); fcm?.let { p[stringPreferencesKey("fcm_token")] = it } }
        cachedSid = null
    }
}
