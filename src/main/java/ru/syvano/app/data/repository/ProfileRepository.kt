/*
 * Wraps the backend calls for profiles, friends, contacts, mutual pairing, blocking, devices and
 * PIN setup so that each one returns a Result instead of throwing. Every public method is a
 * suspend function that calls the API and catches any Exception into a failure, so callers branch
 * on the Result rather than using try/catch. A few calls also write local state: fetching your own
 * profile stores its fields in preferences and the profile cache, and a successful PIN change
 * turns on the PIN flag. The pair calls that send data share one error mapper that pulls a server
 * message out of HTTP error bodies.
 */
package ru.syvano.app.data.repository

import javax.inject.Inject
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.db.dao.ProfileDao
import ru.syvano.app.data.db.entities.ProfileEntity
import ru.syvano.app.data.model.BlockedUser
import ru.syvano.app.data.model.ClientProfile
import ru.syvano.app.data.model.ContactMatch
import ru.syvano.app.data.model.ContactsMatchRequest
import ru.syvano.app.data.model.Device
import ru.syvano.app.data.model.Friend
import ru.syvano.app.data.model.InviteRequest
import ru.syvano.app.data.model.InviteResponse
import ru.syvano.app.data.model.PairInfo
import ru.syvano.app.data.model.PairRequest
import ru.syvano.app.data.model.ProfileResponse
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.data.model.Program
import ru.syvano.app.data.model.SearchUser
import ru.syvano.app.data.model.SetPinBody
import ru.syvano.app.data.model.UploadBody
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.util.PrefsManager

class ProfileRepository @Inject constructor(
    private val api: MilanaApi, private val prefs: PrefsManager, private val profileDao: ProfileDao
) {
    /**
     * Preferences and the cache are written only after the API call returns, so a thrown request
     * leaves earlier saved values untouched. An empty nickname is not saved, so a blank value
     * never replaces one that is already stored.
     */
    suspend fun getMyProfile(): Result<ClientProfile> = try {
        val p = api.getMyProfile()
        prefs.saveFio(p.fio)
        if (p.nickname.isNotEmpty()) prefs.saveNickname(p.nickname)
        prefs.saveOfficial(p.official)
        prefs.saveOfficialExpires(p.officialExpiresAt)
        // My own row of the profile cache: a device sync sends it to the other side.
        profileDao.upsertProfile(ProfileEntity(p.token, p.fio, p.nickname, p.bio, p.city, p.gender.orEmpty()))

        Result.success(p)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * A reply map that has an "error" key counts as a failure even when the HTTP call succeeded.
     * If that value is not a String, the cast throws, and the catch also turns that into a
     * failure.
     */
    suspend fun updateProfile(update: ProfileUpdate): Result<Boolean> = try {
        // Shows only whether an avatar is present, not its contents.
        android.util.Log.d(
            "ProfileRepo",
            "updateProfile: nickname=${update.nickname}, bio=${update.bio}, city=${update.city}, gender=${update.gender}, hasAvatar=${update.avatar != null}, privacy=${update.privacy}"
        )
        val resp = api.updateProfile(update)
        android.util.Log.d("ProfileRepo", "updateProfile response: $resp")
        if (resp["error"] != null) Result.failure(Exception(resp["error"] as String))
        else Result.success(true)
    } catch (e: Exception) {
        android.util.Log.e("ProfileRepo", "updateProfile FAILED", e)
        Result.failure(e)
    }

    suspend fun getUserProfile(token: String): Result<ProfileResponse> = try { Result.success(api.getProfile(token)) } catch (e: Exception) { Result.failure(e) }
    suspend fun searchUsers(query: String): Result<List<SearchUser>> = try { Result.success(api.searchClients(query)) } catch (e: Exception) { Result.failure(e) }
    suspend fun matchContacts(phones: List<String>): Result<List<ContactMatch>> = try { Result.success(api.matchContacts(ContactsMatchRequest(phones)).users) } catch (e: Exception) { Result.failure(e) }
    /**
     * A non-null error field in the reply becomes a failure whose message is that text. Otherwise
     * the whole reply is returned.
     */
    suspend fun invitePhone(phone: String): Result<InviteResponse> = try {
        val resp = api.invite(InviteRequest(phone))
        if (resp.error != null) Result.failure(Exception(resp.error)) else Result.success(resp)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getFriends(): Result<List<Friend>> = try { Result.success(api.getFriends()) } catch (e: Exception) { Result.failure(e) }

    /**
     * Expects the server's updated friend list under "friends". A missing key or a value that is
     * not a List gives an empty list, not a failure.
     */
    suspend fun addFriend(token: String): Result<List<Friend>> = try {
        val resp = api.addFriend(token)
        val list = resp["friends"] as? List<Friend>
        Result.success(list ?: emptyList())
    } catch (e: Exception) { Result.failure(e) }

    /**
     * Reads the reply the same way as addFriend.
     */
    suspend fun removeFriend(token: String): Result<List<Friend>> = try {
        val resp = api.removeFriend(token)
        val list = resp["friends"] as? List<Friend>
        Result.success(list ?: emptyList())
    } catch (e: Exception) { Result.failure(e) }

    // ── Вторая половинка (взаимная пара) ──
    private fun pairFailure(e: Exception): Result<Nothing> {
        // For HTTP errors, the error body is read once and then parsed as JSON. A non-blank
        // "error" field is returned as an IllegalStateException carrying that text, so a body of
        // {"error":"X"} yields a failure with the message "X". An unreadable body, non-JSON text
        // or a blank field all fall through to the original exception.
        var body = ""
        if (e is retrofit2.HttpException) {
            body = try { e.response()?.errorBody()?.string().orEmpty() } catch (_: Exception) { "" }
            android.util.Log.e("PairRepo", "pair HTTP ${e.code()}: $body")
            try {
                val msg = org.json.JSONObject(body).optString("error")
                if (msg.isNotBlank()) return Result.failure(IllegalStateException(msg))
            } catch (_: Exception) {}
        } else {
            android.util.Log.e("PairRepo", "pair FAILED", e)
        }
        return Result.failure(e)
    }

    /**
     * Propose, respond and break go through pairFailure. pairRequests and pairMe return the raw
     * exception instead.
     */
    suspend fun pairPropose(to: String): Result<Boolean> = try { api.pairPropose(mapOf("to" to to)); Result.success(true) } catch (e: Exception) { pairFailure(e) }
    suspend fun pairRequests(): Result<List<PairRequest>> = try { Result.success(api.pairRequests()) } catch (e: Exception) { Result.failure(e) }
    suspend fun pairRespond(from: String, accept: Boolean): Result<Boolean> = try { api.pairRespond(mapOf("from" to from, "accept" to accept)); Result.success(true) } catch (e: Exception) { pairFailure(e) }
    suspend fun pairMe(): Result<PairInfo> = try { Result.success(api.pairMe()) } catch (e: Exception) { Result.failure(e) }
    suspend fun pairBreak(): Result<Boolean> = try { api.pairBreak(); Result.success(true) } catch (e: Exception) { pairFailure(e) }

    suspend fun getViewers(): Result<List<Viewer>> = try { Result.success(api.getViewers()) } catch (e: Exception) { Result.failure(e) }

    suspend fun getBlocked(): Result<List<BlockedUser>> = try {
        Result.success(api.getBlocked())
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Same pattern as addFriend, using the "blocked" key for the returned list.
     */
    suspend fun blockUser(token: String): Result<List<BlockedUser>> = try {
        val resp = api.blockUser(token)
        val list = resp["blocked"] as? List<BlockedUser>
        Result.success(list ?: emptyList())
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun unblockUser(token: String): Result<List<BlockedUser>> = try {
        val resp = api.unblockUser(token)
        val list = resp["blocked"] as? List<BlockedUser>
        Result.success(list ?: emptyList())
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getPrograms(): Result<List<Program>> = try { Result.success(api.getMyPrograms()) } catch (e: Exception) { Result.failure(e) }
    suspend fun getDevices(): Result<List<Device>> = try { Result.success(api.getDevices()) } catch (e: Exception) { Result.failure(e) }

    /**
     * The image is always labelled as JPEG inside a data URL; for example, "abc" is sent as
     * "data:image/jpeg;base64,abc" under the name avatar.jpg. The result is the URL the server
     * returns.
     */
    suspend fun uploadAvatar(base64Data: String): Result<String> = try {
        val url = "data:image/jpeg;base64,$base64Data"
        val resp = api.uploadFile(UploadBody(url, "avatar.jpg"))
        Result.success(resp.url)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun removeDevice(sid: String): Result<Boolean> = try { api.removeDevice(sid); Result.success(true) } catch (e: Exception) { Result.failure(e) }
    /**
     * An empty current PIN is sent as null. The local PIN flag is set only when the reply has no
     * "error" key, so a rejected change leaves the flag as it was.
     */
    suspend fun setPin(pin: String, current: String = ""): Result<Boolean> = try {
        val resp = api.setPin(SetPinBody(pin, current.ifEmpty { null }))
        if (resp["error"] != null) Result.failure(Exception(resp["error"] as String))
        else { prefs.setPinEnabled(true); Result.success(true) }
    } catch (e: Exception) { Result.failure(e) }
}
