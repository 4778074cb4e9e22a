/*
 * Exercises four view models directly, built on real repositories and the app's HTTP client,
 * against a stub server started fresh for every test. setUp clears prefs and stores an FCM token
 * before building the API. Tests sign in by logging in on the server and saving that session. Each
 * test drives its view model through public calls and waits on its state: a login guarded by a
 * PIN, registration with a wrong and then the right SMS code, friend search and invites, and
 * candles and a failed reload in the sky.
 */
package ru.syvano.app.ui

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
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.repository.AuthRepository
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.ui.auth.AuthViewModel
import ru.syvano.app.ui.auth.RegisterViewModel
import ru.syvano.app.ui.city.SkyViewModel
import ru.syvano.app.ui.friends.FriendsViewModel
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The view models of sign-in, registration, friends and the sky, against the in-process server. */
@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var prefs: PrefsManager
    private lateinit var api: MilanaApi

    @Before
    fun setUp() = runBlocking {
        // A new server for each test, so users and sessions never carry over between tests.
        server = TestServer.start()
        prefs = PrefsManager(app)
        prefs.clearAll()
        prefs.saveFcmToken("fcm-1")
        api = TestServer.api(prefs)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Logs the user in on the server and saves that session, so repositories send their requests
     * as this user.
     */
    private fun signIn(token: String) = runBlocking { prefs.saveSession(server.login(token), token, "", "client") }

    @Test
    fun aLoginThatNeedsAPinEndsAtThePinAndNotHome() {
        val phone = "+79001112233"
        val token = server.addUser(phone)
        signIn(token)
        // Sets a PIN while signed in and then logs out, so the next login must stop at a PIN
        // check.
        runBlocking { ProfileRepository(api, prefs, MilanaDatabase.create(app).profileDao()).setPin("1234").getOrThrow(); AuthRepository(api, prefs).logout() }

        val vm = AuthViewModel(AuthRepository(api, prefs), prefs)
        // Once the start-up check is done, the logged-out session must show as not logged in.
        waitUntil { vm.state.value.checked }
        assertFalse(vm.state.value.isLoggedIn)
        vm.requestLoginSms(phone)
        waitUntil { vm.state.value.smsSent }
        assertEquals(phone, vm.state.value.phone)
        vm.loginSms(phone, server.smsCode(phone)!!)
        // Being logged in is not enough: loading must also be over before needPin is read.
        waitUntil { vm.state.value.isLoggedIn && !vm.state.value.isLoading }
        assertTrue(vm.state.value.needPin)
        assertEquals(token, vm.state.value.token)
        vm.verifyPin("1234")
        waitUntil { !vm.state.value.needPin }
    }

    @Test
    fun registrationRefusesAWrongCodeAndGoesOnWithTheRightOne() {
        val vm = RegisterViewModel(api, prefs)
        vm.updatePhone("+7 900 555-66-77")
        vm.submitPhone()
        waitUntil { vm.state.value.step == 2 }
        // The code is looked up by the number's digits alone, so the formatted input must reach
        // the server as 79005556677.
        val code = server.smsCode("79005556677")!!
        // Picks a code sure to be wrong: 2222 when the real one is 1111, and 1111 otherwise.
        vm.updateCode(if (code == "1111") "2222" else "1111")
        vm.submitCode()
        waitUntil { vm.state.value.error != null }
        // A wrong code sets an error but keeps the flow on step 2.
        assertEquals(2, vm.state.value.step)
        vm.updateCode(code)
        vm.submitCode()
        waitUntil { vm.state.value.step == 3 }
        vm.updateNickname("newbie")
        vm.updateFio("Иван Петров")
        vm.updateEmail("ivan@example.org")
        vm.submitProfile()
        waitUntil { vm.state.value.done }
        // The entered profile is read back from the server through the same API.
        assertEquals("newbie", runBlocking { api.getMyProfile() }.nickname)
    }

    @Test
    fun friendsSearchWaitsForTwoCharactersAndAnInviteLowersTheRemainingCount() {
        val me = server.addUser("+79000000001")
        server.addUser("+79000000002", nickname = "annika")
        signIn(me)
        val vm = FriendsViewModel(ProfileRepository(api, prefs, MilanaDatabase.create(app).profileDao()), prefs, WebSocketClient(prefs, app))
        waitUntil { !vm.state.value.isLoading }
        vm.search("an")
        waitUntil { vm.state.value.searchResults.isNotEmpty() }
        assertEquals("annika", vm.state.value.searchResults.single().nickname)
        // one character clears the results and asks the server nothing
        vm.search("a")
        assertTrue(vm.state.value.searchResults.isEmpty())
        // The main looper is moved on a second and the thread sleeps, so any delayed search still
        // queued would have run by now; the results must still be empty.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        Thread.sleep(300)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(vm.state.value.searchResults.isEmpty())

        // remainingInvites stays null until the first invite is answered.
        assertNull(vm.state.value.remainingInvites)
        vm.invite("9001234567")
        waitUntil { vm.state.value.remainingInvites != null }
        val left = vm.state.value.remainingInvites!!
        vm.invite("9001234568")
        // The second invite must lower the count by exactly one from the first answer, e.g. 4 left
        // becomes 3, and both numbers end up in invited.
        waitUntil { vm.state.value.remainingInvites == left - 1 }
        assertEquals(setOf("9001234567", "9001234568"), vm.state.value.invited)
    }

    @Test
    fun aCandleAddsToItsStarsCountAndAFailedReloadSaysSo() {
        signIn(server.addUser("+79000000003"))
        // An in-memory database starts empty for this test.
        val vm = SkyViewModel(ChatRepository(api, prefs, androidx.room.Room.inMemoryDatabaseBuilder(app, MilanaDatabase::class.java).build().chatDao()))
        waitUntil { !vm.state.value.isLoading }
        val star = vm.state.value.stars.first()
        vm.lightCandle(star.id)
        // Lighting a candle must raise the first star's count by exactly one.
        waitUntil { vm.state.value.stars.first().candles == star.candles + 1 }
        // the server out of reach: the reload says it failed
        assertNull(vm.state.value.error)
        // With the server shut down, the reload cannot reach it and must end with an error set.
        server.shutdown()
        vm.loadSky()
        waitUntil { !vm.state.value.isLoading }
        assertTrue(vm.state.value.error != null)
    }
}
