/*
 * Read-only text screen: it reuses the privacy terms layout, titles it for LGPD and renders the
 * stored HTML; the up arrow closes it.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.MenuItem
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.fromHtml
import br.com.dorlato.mobypharma.data.local.UserPrefs
import kotlinx.android.synthetic.main.activity_privacy_terms.*

/** Shows the stored LGPD term, as PrivacyTermsActivity shows the privacy term. */
class LGPDActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_terms)
        // Assumes the theme provides an action bar; otherwise the !! fails.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.title_activity_lgpd)

        // With no stored term, the screen shows empty text.
        privacyTermsTextView.text = (UserPrefs(applicationContext).privacyTermLgpdHTML ?: "").fromHtml()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen rather than navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
