/*
 * Shows the privacy-term HTML stored in UserPrefs as styled text in a single TextView. The toolbar
 * up arrow and the Back button both just close the screen.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.local.UserPrefs
import kotlinx.android.synthetic.main.activity_privacy_terms.*

class PrivacyTermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_terms)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val html = UserPrefs(applicationContext).privacyTermHTML

        // On API 24 and later the flagged overload is used; FROM_HTML_MODE_LEGACY is 0, so OR-ing
        // it in leaves the compact flags in effect.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or Html.FROM_HTML_MODE_LEGACY
            ) // for 24 api and more
        } else {
            // Before API 24 only the single-argument form exists.
            Html.fromHtml(html) // or for older api
        }

        privacyTermsTextView.text = spanned
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            // Routed through onBackPressed so both exits behave the same way.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
    }
}
