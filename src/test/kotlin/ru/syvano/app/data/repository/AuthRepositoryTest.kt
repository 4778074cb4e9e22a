/*
 * Drives AuthRepository against the in-process StubServer through the app's own HTTP stack, with a
 * real PrefsManager cleared before every test. One test walks through SMS login, checks that the
 * stored sid authenticates later calls, and checks that logout drops it. The other sets a PIN
 * through ProfileRepository and checks that the next login reports needPin until verifyPin accepts
 * it.
 */
package ru.syvano.app.data.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.TestServer
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.util.PrefsManager
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private lateinit var server: StubServer
    private lateinit var prefs: PrefsManager
    private lateinit var auth: AuthRepository
    private lateinit var profiles: ProfileRepository
    private val phone = "+79001234567"

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        prefs = PrefsManager(RuntimeEnvironment.getApplication())
        // Clearing comes first so each test starts signed out, with no sid, PIN flag or nickname
        // from an earlier run.
        prefs.clearAll()
        // a push token is at hand, so a login registers it at once instead of retrying
        prefs.saveFcmToken("fcm-1")
        val api = TestServer.api(prefs)
        auth = AuthRepository(api, prefs)
        profiles = ProfileRepository(api, prefs, MilanaDatabase.create(RuntimeEnvironment.getApplication()).profileDao())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun smsLoginStoresTheSessionAndLaterRequestsCarryIt() = runBlocking {
        val token = server.addUser(phone, nickname = "ann")
        assertTrue(auth.requestLoginSms(phone).isSuccess)
        assertTrue(auth.loginSms(phone, "0000").isFailure)
        assertNull(prefs.cachedSid)

        // smsCode returns the code the server issued for this phone. The returned token must be
        // the one addUser created.
        val resp = auth.loginSms(phone, server.smsCode(phone)!!).getOrThrow()
        assertEquals(token, resp.token)
        assertFalse(resp.needPin)
        // The sid lands both in the stored flow and in cachedSid, which is read without
        // suspending.
        assertEquals(resp.sid, prefs.sid.first())
        assertEquals(resp.sid, prefs.cachedSid)
        assertEquals("ann", prefs.myNickname.first())
        // the bearer header: the server knows who asks
        assertEquals(token, auth.checkMe().getOrThrow().token)

        auth.logout()
        assertFalse(auth.isLoggedIn())
        assertNull(prefs.cachedSid)
        assertTrue(auth.checkMe().isFailure)
    }

    @Test
    fun anAccountWithAPinNeedsItAfterTheNextLogin() = runBlocking {
        server.addUser(phone)
        auth.requestLoginSms(phone)
        auth.loginSms(phone, server.smsCode(phone)!!).getOrThrow()
        assertTrue(profiles.setPin("1234").isSuccess)
        auth.logout()

        auth.requestLoginSms(phone)
        assertTrue(auth.loginSms(phone, server.smsCode(phone)!!).getOrThrow().needPin)
        // pinEnabled is only turned on once verifyPin accepts the PIN; the wrong "9999" is
        // rejected first.
        assertFalse(prefs.pinEnabled.first())
        assertTrue(auth.verifyPin("9999").isFailure)
        assertTrue(auth.verifyPin("1234").getOrThrow())
        assertTrue(prefs.pinEnabled.first())
    }
}
