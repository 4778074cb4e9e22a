/*
 * Wraps the MilanaApi sign-in calls (password, SMS code, device fingerprint, PIN) into Result
 * values. Both a thrown exception and a non-null error field in a parsed response become a
 * failure. Successful logins pass through saveLogin, which writes the session to PrefsManager,
 * fetches the profile on a best-effort basis and registers the push token. verifyPin repeats the
 * profile and push steps without writing a session. The session getters and isLoggedIn read the
 * first value of the PrefsManager flows, and logout clears them.
 */
package ru.syvano.app.data.repository

import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.DeviceLoginRequest
import ru.syvano.app.data.model.LoginRequest
import ru.syvano.app.data.model.LoginResponse
import ru.syvano.app.data.model.LoginSmsRequest
import ru.syvano.app.data.model.MeResponse
import ru.syvano.app.data.model.PushBody
import ru.syvano.app.data.model.VerifyPinRequest
import ru.syvano.app.util.PrefsManager

class AuthRepository @Inject constructor(
    private val api: MilanaApi,
    private val prefs: PrefsManager
) {

    /**
     * The device fingerprint is sent along with the credentials. When the response carries an
     * error, nothing is saved and its message becomes the failure.
     */
    suspend fun login(token: String, password: String, remember: Boolean = true): Result<LoginResponse> {
        return try {
            val deviceId = prefs.generateDeviceId()
            val response = api.login(
                LoginRequest(
                    token = token,
                    password = password,
                    remember = remember,
                    fingerprint = deviceId
                )
            )
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                saveLogin(response)
                Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun requestLoginSms(phone: String): Result<Unit> {
        return try {
            // Same endpoint as loginSms: request=true with no code asks for a code, while a code
            // without request completes login.
            val response = api.loginSms(LoginSmsRequest(phone = phone, request = true))
            if (response.error != null) Result.failure(Exception(response.error))
            else Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This finishes the SMS flow that requestLoginSms starts. A successful response is stored
     * exactly as a password login would be.
     */
    suspend fun loginSms(phone: String, code: String): Result<LoginResponse> {
        return try {
            val response = api.loginSms(LoginSmsRequest(phone = phone, code = code))
            if (response.error != null) Result.failure(Exception(response.error))
            else {
                saveLogin(response)
                Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A missing sid or token is stored as an empty string, and a missing role is stored as
     * "client". Because isLoggedIn only checks sid, a success without a sid still leaves the user
     * signed out. fio starts blank and is filled only by the profile fetch below.
     */
    private suspend fun saveLogin(response: LoginResponse) {
        prefs.saveSession(
            sid = response.sid ?: "",
            token = response.token ?: "",
            fio = "",
            role = response.role ?: "client"
        )
        // Загружаем профиль после авторизации
        try {
            val profile = api.getMyProfile()
            prefs.saveFio(profile.fio)
            // A blank nickname from the profile leaves any previously stored nickname unchanged.
            if (profile.nickname.isNotEmpty()) prefs.saveNickname(profile.nickname)
            prefs.saveOfficial(profile.official)
            prefs.saveOfficialExpires(profile.officialExpiresAt)
        } catch (_: Exception) {}
        registerFcmToken()
    }

    /**
     * Only the fingerprint is sent, so this works only for a device the server already knows.
     */
    suspend fun deviceLogin(): Result<LoginResponse> {
        return try {
            val deviceId = prefs.generateDeviceId()
            val response = api.deviceLogin(DeviceLoginRequest(fingerprint = deviceId))
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                saveLogin(response)
                Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The response is a plain map. An error value that is not a String throws ClassCastException,
     * which the outer catch turns into a failure. No session is written here; only the PIN flag is
     * set.
     */
    suspend fun verifyPin(pin: String): Result<Boolean> {
        return try {
            val deviceId = prefs.generateDeviceId()
            val response = api.verifyPin(VerifyPinRequest(pin = pin, fingerprint = deviceId))
            if (response["error"] != null) {
                Result.failure(Exception(response["error"] as String))
            } else {
                prefs.setPinEnabled(true)
                // Загружаем профиль (fio, nickname, official)
                try {
                    val profile = api.getMyProfile()
                    prefs.saveFio(profile.fio)
                    if (profile.nickname.isNotEmpty()) prefs.saveNickname(profile.nickname)
                    prefs.saveOfficial(profile.official)
                    prefs.saveOfficialExpires(profile.officialExpiresAt)
                } catch (_: Exception) {}
                registerFcmToken()
                Result.success(true)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * There are at most three attempts, and a missing or empty token counts as a failed one. The
     * wait grows as 2000 ms times the attempt number and also runs after the third attempt. An
     * unavailable token therefore delays the caller by 2+4+6 = 12 seconds before the method gives
     * up silently.
     */
    private suspend fun registerFcmToken() {
        for (attempt in 1..3) {
            try {
                val token = prefs.getFcmToken().firstOrNull()
                if (!token.isNullOrEmpty()) {
                    api.registerPushDevice(PushBody(fcmToken = token, platform = "android"))
                    return
                }
            } catch (_: Exception) {
                // Retry on next iteration
            }
            delay(2000L * attempt)
        }
    }

    /**
     * The response is not checked for an error field, so any body that parses counts as a success.
     */
    suspend fun checkMe(): Result<MeResponse> {
        return try {
            val response = api.me()
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        try {
            // The push token is unregistered from this account while its session still holds;
            // clearAll keeps it for the next sign-in.
            val token = prefs.getFcmToken().firstOrNull()
            if (!token.isNullOrEmpty()) {
                try { api.unregisterPushDevice(PushBody(fcmToken = token)) } catch (_: Exception) {}
            }
            // The outer catch covers a failure while reading the token flow.
            try { api.logout() } catch (_: Exception) {}
        } catch (_: Exception) {}
        // This runs whatever happened to the network calls, so local sign-out always takes place.
        prefs.clearAll()
    }

    suspend fun isLoggedIn(): Boolean {
        // Only sid is checked; an empty stored token does not affect the result.
        return !prefs.sid.firstOrNull().isNullOrEmpty()
    }

    suspend fun getSid(): String? = prefs.sid.firstOrNull()
    suspend fun getToken(): String? = prefs.token.firstOrNull()
    suspend fun getFio(): String? = prefs.getFio().firstOrNull()
}
