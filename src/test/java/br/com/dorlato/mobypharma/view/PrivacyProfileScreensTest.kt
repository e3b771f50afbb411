/*
 * Robolectric tests of the account screens: the privacy list and the term screens it opens, the
 * profile editor, the order-received greeting and the start-up fetch of terms and lockers. Each
 * test seeds stored preferences and the StubServer's state, starts a screen, acts on it, and
 * checks what it shows, what it starts, its result and what reached the server or the preferences.
 * The privacy list's entries depend on which term HTML is stored and on how the user signed in.
 */
package br.com.dorlato.mobypharma.view

import android.app.Activity
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.mobypharma.BuildConfig
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.view.activity.*
import com.facebook.AccessToken
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubState
import java.io.File
import java.util.Base64

class PrivacyProfileScreensTest : AccountScreensBase() {

    private fun rows(a: Activity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.listViewPrivacyList)
        // measure(0, 0) is UNSPECIFIED in both directions, since that mode's spec with size 0 is
        // the value 0; the fixed 480 × 1600 layout then gives the list room to create its rows.
        list.measure(0, 0)
        list.layout(0, 0, 480, 1600)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun labels(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.label).text.toString() }

    @Test
    fun privacyListOpensEntriesAndSendsLoggedOutUserToMain() {
        terms("<p>P</p>", "<p>L</p>")
        signIn()
        // Signed in with both terms stored: privacy term, LGPD and remove-account entries, in that
        // order.
        val a = start(PrivacyListActivity::class.java)
        assertEquals(listOf(R.string.title_activity_privacy_term, R.string.title_activity_lgpd,
            R.string.title_activity_remove_account).map { a.getString(it) }, labels(a))
        rows(a)[1].performClick()
        assertEquals(LGPDActivity::class.java.name, a.opened())
        rows(a)[2].performClick()
        val s = shadowOf(a)
        val remove = s.nextStartedActivity
        assertEquals(RemoveAccountActivity::class.java.name, remove.component!!.className)
        // A RESULT_OK from the remove screen while the user is still signed in leaves the list
        // open.
        s.receiveResult(remove, Activity.RESULT_OK, null)
        assertFalse(a.isFinishing)
        // Once the preferences are cleared, the same result sends the user to MainActivity and
        // closes the list, so the screen checks the sign-in state, not only the result code.
        prefs.clear()
        s.receiveResult(remove, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, a.opened())
        assertTrue(a.isFinishing)
    }

    @Test
    fun privacyListEntriesFollowStoredHtmlAndLogin() {
        terms(null, null)
        // Neither term stored and nobody signed in: the list is empty.
        assertEquals(emptyList<String>(), labels(start(PrivacyListActivity::class.java)))
        terms(null, "<p>L</p>")
        signIn(facebook = true)
        // With a Facebook sign-in and a current token, the unlink entry replaces remove-account;
        // without privacy-term HTML that entry is missing, leaving LGPD first.
        AccessToken.setCurrentAccessToken(AccessToken("fb", "fb-1"))
        val a = start(PrivacyListActivity::class.java)
        assertEquals(listOf(a.getString(R.string.title_activity_lgpd), a.getString(R.string.title_activity_unlink_account)), labels(a))
    }

    @Test
    fun termsScreensRenderStoredHtml() {
        // Each HTML has one bold or italic run, and Android's Html turns both into a StyleSpan,
        // hence one span per screen.
        terms("<p>Dados <b>seguros</b></p>", "<p>Lei <i>geral</i></p>")
        for ((screen, text) in listOf(PrivacyTermsActivity::class.java to "Dados seguros", LGPDActivity::class.java to "Lei geral")) {
            val view = start(screen).findViewById<TextView>(R.id.privacyTermsTextView)
            // trim drops the line breaks the paragraph adds.
            assertEquals(text, view.text.toString().trim())
            assertEquals(1, (view.text as Spanned).getSpans(0, view.text.length, StyleSpan::class.java).size)
        }
    }

    @Test
    fun profileShowsStoredFieldsAndSaveUpdatesServer() {
        signIn()
        prefs.cpf = "52998224725"
        // Stored as yyyy-MM-dd and shown as dd/MM/yyyy, as the assertion below shows.
        prefs.birthday = "1990-05-20"
        prefs.gender = 2
        // Opening the screen copies the stored picture to profile_temp.jpg, as the read below
        // shows; the save sends that temp file.
        File(app.filesDir, "profile.jpg").writeText("antiga")
        val a = start(ProfileUpdateActivity::class.java)
        assertEquals("Maria Demo", a.text(R.id.inputName))
        assertEquals("52998224725", a.text(R.id.inputCPF))
        assertEquals("20/05/1990", a.text(R.id.inputBirthDate))
        assertFalse(a.findViewById<View>(R.id.inputEmail).isEnabled)
        assertFalse(a.shown(R.id.inputLayoutPwd))
        val temp = File(app.filesDir, "profile_temp.jpg")
        assertEquals("antiga", temp.readText())

        // Writing the temp file is enough for the save to send new picture bytes.
        temp.writeText("nova")
        a.type(R.id.inputName, "Maria Nova")
        a.type(R.id.inputBirthDate, "21/06/1991")
        a.click(R.id.btnSave)
        waitUntil { a.isFinishing }
        assertEquals(ProfileUpdateActivity.resultCodeProfile, shadowOf(a).resultCode)
        val u = server.state.users.single()
        assertEquals("Maria Nova", u.name)
        // The typed "21/06/1991" reaches the server as "1991-06-21".
        assertEquals("1991-06-21", u.birthday)
        assertEquals(2, u.gender)
        // The picture goes to the server as the Base64 of the temp file's bytes.
        assertEquals(Base64.getEncoder().encodeToString("nova".toByteArray()), u.picture)
        assertEquals("Maria Nova", prefs.name)
        assertEquals("1991-06-21", prefs.birthday)
    }

    @Test
    fun profileRefusedSaveShowsServerMessageAndStays() {
        signIn()
        server.state.users.add(StubState.User(2, "Outro", "outro@example.com", "x", null, null, null, null))
        prefs.email = "outro@example.com"
        val a = start(ProfileUpdateActivity::class.java)
        a.click(R.id.btnSave)
        waitUntil { a.msg() == "Este e-mail já está em uso." }
        assertFalse(a.isFinishing)
        // The refusal leaves the screen open with Save usable.
        assertTrue(a.findViewById<View>(R.id.btnSave).isEnabled)
    }

    @Test
    fun orderReceivedGreetsThanksAndDeletesTempOrderFiles() {
        prefs.name = "Ana"
        // Only the new_order_file_ files are deleted, the one in a sub-folder too; outro.jpg
        // stays.
        val dir = File(BaseActivity.DIR_TEMP_FILES(app))
        val files = listOf("new_order_file_1.jpg", "sub/new_order_file_2.jpg", "outro.jpg").map { File(dir, it) }
        files.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        val a = start(OrderReceivedActivity::class.java)
        assertEquals("Olá, Ana!", a.text(R.id.text_hello))
        assertEquals("Obrigado por comprar na ${BuildConfig.storeName}.", a.text(R.id.text_thanks))
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        a.click(R.id.btnOK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun appStartStoresTermsAndLockers() {
        signIn()
        (app as App).onCreate()
        start(OnboardingActivity::class.java)
        // The privacy term is already stored when the prompt appears.
        waitUntil("the privacy-term prompt") { ShadowDialog.getShownDialogs().isNotEmpty() }
        assertEquals(server.state.settings["PrivacyTerm"], prefs.privacyTermHTML)
        waitUntil { prefs.lockers != null }
        // Still equal after the lockers arrive, so the later fetch leaves the stored term as it
        // was.
        assertEquals(server.state.settings["PrivacyTerm"], prefs.privacyTermHTML)
        assertEquals(server.state.settings["LgpdTerm"], prefs.privacyTermLgpdHTML)
        assertEquals(1, prefs.lockers!!.getJSONArray("lockers").getJSONObject(0).getInt("id"))
    }
}
