/*
 * Runs the onboarding, sign-in and account-removal screens under Robolectric against the app's
 * server. Each test checks which screen an action opens, what ends up in prefs and which message
 * the activity's alert dialog shows. AccountScreensBase starts activities fully and adds small
 * view helpers. Steps that wait on the network poll with waitUntil, while local clicks are
 * asserted at once. Facebook login is driven by handing results straight to the activity's
 * callbackManager.
 */
package br.com.dorlato.mobypharma.view

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.ZoneSettings
import br.com.dorlato.mobypharma.view.activity.*
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.google.firebase.analytics.FirebaseAnalytics
import me.relex.circleindicator.CircleIndicator
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer.Companion.DEMO_EMAIL
import stubs.server.StubServer.Companion.DEMO_FACEBOOK_TOKEN
import stubs.server.StubServer.Companion.DEMO_PASSWORD
import java.time.Duration

/** Screens started from their intents, with tiny helpers for both screen test classes. */
abstract class AccountScreensBase : AppTest() {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so views
     * and dialogs from the start-up code exist when the test reads them.
     */
    fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)): T = Robolectric.buildActivity(c, i).setup().get()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * nextStartedActivity consumes the intent, so each call sees only starts made since the
     * previous call. It returns null when nothing new was started.
     */
    fun Activity.opened() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * Null when the activity has no alertDialog, which is how the tests assert that no message was
     * shown.
     */
    fun BaseActivity.msg() = alertDialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Presses the positive button, then idles the main looper so the button's handler has finished
     * before the test asserts.
     */
    fun BaseActivity.ok() = alertDialog!!.getButton(BUTTON_POSITIVE).performClick().also { idle() }

    /**
     * Sets both privacy-term HTML prefs; null means that term is absent.
     */
    fun terms(privacy: String?, lgpd: String?) {
        prefs.privacyTermHTML = privacy
        prefs.privacyTermLgpdHTML = lgpd
    }
}

class AccountScreensTest : AccountScreensBase() {

    @Test
    fun onboardingShowsPagesPromptsAndSkipsToMain() {
        // Only the general term is set, and its HTML must be displayed as the plain text "Termo
        // X".
        terms("<p>Termo <b>X</b></p>", null)
        prefs.updatedFrom4 = true
        val a = start(OnboardingActivity::class.java)
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, a.findViewById<CircleIndicator>(R.id.indicator).childCount)
        // Advancing the main looper by 4.1 seconds is enough for the pager to move by itself from
        // page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(1, pager.currentItem)
        assertEquals(a.getString(R.string.success_update_from_4_to_5), a.msg())
        // The update message sits in the activity's own alertDialog. The first dialog ShadowDialog
        // recorded is the privacy term.
        val term = ShadowDialog.getShownDialogs().first() as AlertDialog
        assertEquals("Termo X", term.findViewById<TextView>(android.R.id.message)!!.text.toString().trim())
        term.getButton(BUTTON_POSITIVE).performClick().also { idle() }
        assertTrue(prefs.privacyTermAccepted)
        // Skipping sets loginSkipped, opens MainActivity and finishes onboarding.
        a.click(R.id.btnSkip)
        assertTrue(prefs.loginSkipped)
        assertEquals(MainActivity::class.java.name, a.opened())
        assertTrue(a.isFinishing)
    }

    @Test
    fun onboardingResultCodesPickNextScreenAndZonesGoThroughPickZone() {
        val a = start(OnboardingActivity::class.java)
        val s = shadowOf(a)
        a.click(R.id.btnRegister)
        val signUp = s.nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, signUp.component!!.className)
        // A cancelled sign-up result starts nothing. Only SignUpActivity.resultCodeLogin forwards
        // the user to sign-in.
        s.receiveResult(signUp, Activity.RESULT_CANCELED, null)
        assertNull(a.opened())
        s.receiveResult(signUp, SignUpActivity.resultCodeLogin, null)
        assertEquals(SignInActivity::class.java.name, a.opened())
        a.click(R.id.btnLogin)
        assertEquals(SignInActivity::class.java.name, a.opened())
        assertFalse(prefs.loginSkipped)

        // With zones enabled, every button first opens PickZoneActivity. The real target starts
        // only when that screen returns 200, and cancelling starts nothing.
        ZoneSettings.enabled = true
        for ((button, next) in listOf(R.id.btnRegister to SignUpActivity::class.java,
                R.id.btnLogin to SignInActivity::class.java, R.id.btnSkip to MainActivity::class.java)) {
            a.click(button)
            val pick = s.nextStartedActivity
            assertEquals(PickZoneActivity::class.java.name, pick.component!!.className)
            s.receiveResult(pick, Activity.RESULT_CANCELED, null)
            assertNull(a.opened())
            s.receiveResult(pick, 200, null)
            assertEquals(next.name, a.opened())
        }
        // Only the skip button sets loginSkipped, and it was the last button in the loop.
        assertTrue(prefs.loginSkipped)
    }

    @Test
    fun signInWithRightPasswordStoresUserAndOpensMain() {
        val a = start(SignInActivity::class.java)
        a.type(R.id.inputEmail, DEMO_EMAIL)
        a.type(R.id.inputPwd, DEMO_PASSWORD)
        // The click shows the loading mask and disables the button at once, before any reply
        // arrives.
        a.click(R.id.btnEnter)
        assertTrue(a.shown(R.id.viewLoading_mask))
        assertFalse(a.findViewById<View>(R.id.btnEnter).isEnabled)
        // Finishing marks the end of the request. The user profile the server returned is then
        // checked in prefs.
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.opened())
        assertTrue(prefs.logged)
        assertEquals("Maria Demo", prefs.name)
        assertEquals("1990-05-20", prefs.birthday)
        assertEquals(1, prefs.userId)
    }

    @Test
    fun signInMessagesAndLinks() {
        val a = start(SignInActivity::class.java)
        // Validation runs before any request: an empty email, then an empty password, each
        // reported with error_require_field and that field's hint.
        a.click(R.id.btnEnter)
        assertEquals(a.getString(R.string.error_require_field, a.getString(R.string.hint_email)), a.msg())
        a.type(R.id.inputEmail, DEMO_EMAIL)
        a.click(R.id.btnEnter)
        assertEquals(a.getString(R.string.error_require_field, a.getString(R.string.hint_password)), a.msg())
        a.type(R.id.inputPwd, "errada")
        a.click(R.id.btnEnter)
        // After a failed login, the loading mask is hidden and the button is enabled again so the
        // user can retry.
        waitUntil { a.msg() == "E-mail ou senha inválidos." }
        assertFalse(a.shown(R.id.viewLoading_mask))
        assertTrue(a.findViewById<View>(R.id.btnEnter).isEnabled)
        assertFalse(prefs.logged)
        assertFalse(a.isFinishing)
        // opened() consumes each intent, so each link's target is checked on its own.
        a.click(R.id.btnResetPwd)
        assertEquals(ForgotPasswordActivity::class.java.name, a.opened())
        a.click(R.id.btnSignUp)
        assertEquals(SignUpActivity::class.java.name, a.opened())
    }

    @Test
    fun refreshTokenErrorModeHasNoUpNoBackAndAMessage() {
        // With extraRefreshTokenError the screen shows error_refresh_token at once, has no up
        // arrow, and back does not finish it.
        val i = Intent(app, SignInActivity::class.java).putExtra(SignInActivity.extraRefreshTokenError, true)
        val a = start(SignInActivity::class.java, i)
        assertEquals(a.getString(R.string.error_refresh_token), a.msg())
        assertEquals(0, a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // Without the extra there is no message and back finishes the screen normally.
        val plain = start(SignInActivity::class.java)
        assertNull(plain.msg())
        plain.onBackPressed()
        assertTrue(plain.isFinishing)
    }

    /**
     * Starts sign-in, taps the Facebook button, checks that loading is on, then delivers a
     * successful login with the given token.
     */
    private fun facebook(token: String): SignInActivity {
        val a = start(SignInActivity::class.java)
        a.click(R.id.btnEnterFacebook)
        assertTrue(a.shown(R.id.viewLoading_mask))
        a.callbackManager.deliverSuccess(LoginResult(AccessToken(token, "fb-1")))
        return a
    }

    @Test
    fun facebookLinkedAccountLogsInAndOpensMain() {
        // Clears the recorded analytics events so that only this sign-in's events are counted.
        val events = FirebaseAnalytics.getInstance(app).events.apply { clear() }
        val a = facebook(DEMO_FACEBOOK_TOKEN)
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.opened())
        assertTrue(prefs.logged)
        assertEquals("Maria Demo", prefs.name)
        assertEquals("FACEBOOK", events.single { it.name == "login" }.params!!.getString("type"))
    }

    @Test
    fun facebookUnlinkedAccountOpensSignUpWithProfileAndToken() {
        // Sets the profile that the Graph "me" request returns. With an unknown token, the app
        // sends this name and email, the token and the Facebook sign-up flag to SignUpActivity.
        GraphRequest.meProfile = JSONObject().put("name", "Ana Nova").put("email", "ana@example.com")
        val a = facebook("token-novo")
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // returns it.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, i.component!!.className)
        assertEquals("Ana Nova", i.getStringExtra("EXTRA_NAME"))
        assertEquals("ana@example.com", i.getStringExtra("EXTRA_EMAIL"))
        assertEquals("token-novo", i.getStringExtra("EXTRA_FACEBOOK_TOKEN"))
        assertTrue(i.getBooleanExtra("EXTRA_FACEBOOK_SIGN_UP", false))
        assertFalse(prefs.logged)
    }

    @Test
    fun facebookUnlinkedAccountWithoutProfileLogsNobodyIn() {
        val events = FirebaseAnalytics.getInstance(app).events.apply { clear() }
        val a = facebook("token-novo")
        // For an unknown token that reaches this point, the flow ends with error_login_facebook:
        // nothing starts, nobody is logged in and no login event is logged.
        waitUntil { a.msg() != null }
        assertEquals(a.getString(R.string.error_login_facebook), a.msg())
        assertNull(a.opened())
        assertFalse(prefs.logged)
        assertTrue(events.none { it.name == "login" })
    }

    @Test
    fun facebookCancelErrorAndEmptyTokenTurnLoadingOff() {
        val a = start(SignInActivity::class.java)
        val fail = a.getString(R.string.error_login_facebook)
        a.click(R.id.btnEnterFacebook)
        // Cancel turns loading off and shows no message.
        a.callbackManager.deliverCancel()
        assertFalse(a.shown(R.id.viewLoading_mask))
        assertNull(a.msg())
        a.click(R.id.btnEnterFacebook)
        a.callbackManager.deliverError(FacebookException("sem rede"))
        assertFalse(a.shown(R.id.viewLoading_mask))
        // An SDK error shows error_login_facebook, then a space, then the exception's message.
        assertEquals("$fail sem rede", a.msg())
        a.click(R.id.btnEnterFacebook)
        // A successful result with an empty token is treated as a failure and shows the plain
        // error.
        a.callbackManager.deliverSuccess(LoginResult(AccessToken("", "fb-1")))
        assertFalse(a.shown(R.id.viewLoading_mask))
        assertEquals(fail, a.msg())
    }

    @Test
    fun removeAccountWithPasswordLogsOutWithResultOk() {
        // Logs a password user in first so that the screen shows the password field.
        signIn()
        val a = start(RemoveAccountActivity::class.java)
        assertTrue(a.shown(R.id.inputLayoutPassword))
        a.type(R.id.inputPassword, DEMO_PASSWORD)
        a.click(R.id.btnConfirm)
        waitUntil { a.alertDialog != null }
        assertEquals(a.getString(R.string.success_remove_account), a.msg())
        // The server has already deleted the user when the success dialog appears. Local logout
        // and RESULT_OK are checked only after OK is pressed.
        assertTrue(server.state.users.isEmpty())
        a.ok()
        assertFalse(prefs.logged)
        assertNull(prefs.accessToken)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun removeAccountPasswordOnlyForLoggedNonFacebookUser() {
        // When nobody is logged in, the password field is hidden.
        assertFalse(start(RemoveAccountActivity::class.java).shown(R.id.inputLayoutPassword))

        signIn()
        val a = start(RemoveAccountActivity::class.java)
        a.type(R.id.inputPassword, "errada")
        a.click(R.id.btnConfirm)
        // A wrong password keeps the user logged in and the screen open.
        waitUntil { a.msg() == "Senha incorreta." }
        assertTrue(prefs.logged)
        assertFalse(a.isFinishing)

        // A Facebook-linked user with a current AccessToken puts the screen into unlink mode: its
        // own title and no password field. Confirming clears the server user's facebookToken
        // instead of deleting the user, and OK clears the SDK's current token.
        signIn(facebook = true)
        AccessToken.setCurrentAccessToken(AccessToken(DEMO_FACEBOOK_TOKEN, "fb-1"))
        val f = start(RemoveAccountActivity::class.java)
        assertFalse(f.shown(R.id.inputLayoutPassword))
        assertEquals(f.getString(R.string.title_activity_unlink_account), f.supportActionBar!!.title)
        f.click(R.id.btnConfirm)
        waitUntil { f.alertDialog != null }
        assertEquals(f.getString(R.string.success_unlink_account), f.msg())
        assertNull(server.state.users.single().facebookToken)
        f.ok()
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
    }
}
