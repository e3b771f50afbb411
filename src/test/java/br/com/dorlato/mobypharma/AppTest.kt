/*
 * Shared Robolectric setup for the tests. Each test starts with the database cache cleared and the
 * static zone and login state reset. A new StubServer is started only after the app's early
 * settings request has failed. Subclasses use idle and waitUntil to step the main looper while
 * answers arrive on other threads, and signIn to create a session both in the stub and in prefs.
 */
package br.com.dorlato.mobypharma

import android.app.Application
import android.os.Looper
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.ZoneSettings
import com.facebook.AccessToken
import com.facebook.GraphRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import stubs.server.StubState

/**
 * Base of the tests: a fresh server replacement on the BuildConfig port and a fresh Room database.
 * Work runs on the app's own threads; [waitUntil] runs the main looper until its answer arrives.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new UserPrefs is built on each read, so this object caches nothing.
     */
    val prefs: UserPrefs get() = UserPrefs(app)

    @Before
    fun startApp() {
        resetDb()
        // Clears the static zone and login state so that every test starts from the same values.
        ZoneSettings.enabled = false
        ZoneSettings.type = null
        AccessToken.setCurrentAccessToken(null)
        GraphRequest.meProfile = null
        // App.onCreate asked for the settings before any server was up: let that request fail
        // first, so that its answer can't land in the middle of a test.
        waitUntil("the app's first settings request") { ShadowLog.getLogsForTag("updateSettings").isNotEmpty() }
        server = StubServer().start()
    }

    @After
    fun stopApp() {
        server.stop()
        resetDb()
    }

    private fun resetDb() {
        // Closes the instance cached in AppDb's static INSTANCE field and sets the field to null,
        // using reflection with access opened.
        val field = AppDb::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDb?)?.close()
        field.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        // The limit is ten seconds. Each pass runs the queued main-looper work, checks done, then
        // sleeps 10 ms so that other threads can deliver.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** A signed-in demo user, as the sign-in screen leaves it. */
    fun signIn(facebook: Boolean = false): StubState.User {
        val user = server.state.users.first { it.email == StubServer.DEMO_EMAIL }
        val token = "test-session"
        // Records the token in the stub state with the user's id and the facebook flag, then
        // stores the same token in prefs.
        server.state.sessions[token] = StubState.Session(user.id, facebook)
        prefs.accessToken = token
        prefs.logged = true
        prefs.name = user.name
        prefs.email = user.email
        return user
    }
}
