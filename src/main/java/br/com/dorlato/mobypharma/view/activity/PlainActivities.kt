/*
 * Placeholders: the plainest working form of screens the code only opens (main screen, sign-up,
 * forgot password, zone choice). They share the layout activity_plain.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.local.UserPrefs
import kotlinx.android.synthetic.main.activity_plain.*

/** Base of the placeholders: the shared layout and the up arrow. */
open class PlainActivity : BaseActivity() {

    // The shared layout is set here, so a subclass that calls super.onCreate first can use
    // textPlain and btnPlain right after it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // The up arrow closes the screen, just as Back does, instead of going to a declared parent.
    // Every other item goes to the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/** Main screen: a greeting. */
class MainActivity : PlainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate has turned the arrow on, because the main screen has
        // nothing to go up to.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val name = UserPrefs(applicationContext).name
        // A null or empty stored name gives the guest greeting. Otherwise the name fills the
        // placeholder of label_main_hello.
        textPlain.text = if (name.isNullOrEmpty()) getString(R.string.label_main_hello_guest)
            else getString(R.string.label_main_hello, name)
    }
}

/** Sign-up: shows the name and e-mail it was given; its button hands over to sign-in. */
class SignUpActivity : PlainActivity() {

    companion object {
        /**
         * The button reports this result code, 300, to the screen that started sign-up, with no
         * result Intent attached.
         */
        val resultCodeLogin = 300
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_sign_up)
        // A missing extra becomes an empty string, so the text never shows "null" in its place.
        textPlain.text = getString(R.string.text_sign_up,
            intent.getStringExtra("EXTRA_NAME") ?: "", intent.getStringExtra("EXTRA_EMAIL") ?: "")
        btnPlain.visibility = View.VISIBLE
        btnPlain.setText(R.string.label_sign_up_has_account)
        btnPlain.setOnClickListener {
            setResult(resultCodeLogin)
            finish()
        }
    }
}

/** Forgot password: a text. */
class ForgotPasswordActivity : PlainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_forgot_password)
        textPlain.setText(R.string.text_forgot_password)
    }
}

/** Zone choice: its button reports 200 (zone chosen). */
class PickZoneActivity : PlainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_pick_zone)
        textPlain.setText(R.string.text_pick_zone)
        btnPlain.visibility = View.VISIBLE
        btnPlain.setText(R.string.label_pick_zone_confirm)
        btnPlain.setOnClickListener {
            // The code is reported without a result Intent, so the caller gets only the code and
            // no zone data.
            setResult(200)
            finish()
        }
    }
}
