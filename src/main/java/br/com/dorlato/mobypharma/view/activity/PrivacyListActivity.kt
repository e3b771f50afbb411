/*
 * Builds a one-column list of privacy entries from stored preferences and login state. It shows
 * privacy terms and LGPD only when their HTML is stored, and account removal only for a logged-in
 * user. Tapping an entry launches its target for a result or runs its action. When a launched
 * screen returns RESULT_OK and the user is no longer logged in, the app goes to MainActivity and
 * this screen closes.
 */
package br.com.dorlato.mobypharma.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.GridLayoutManager
import br.com.dorlato.app.view.adapter.NavItemAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.NavItemModel
import com.facebook.AccessToken
import kotlinx.android.synthetic.main.activity_privacy_list.*

class PrivacyListActivity : BaseActivity() {
    // Filled once in onCreate, in display order, then handed to the adapter.
    private val navList: MutableList<NavItemModel> = mutableListOf()

    private lateinit var userPrefs: UserPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_list)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        userPrefs = UserPrefs(applicationContext)

        // A current Facebook access token switches the account entry's title from remove to
        // unlink; the entry itself is the same.
        var showExitToFacebook = true

        if (AccessToken.getCurrentAccessToken() == null)
            showExitToFacebook = false

        listViewPrivacyList.adapter = NavItemAdapter(forceShowBtnAction = true).also { adapter ->
            adapter.setOnClickItem(object : NavItemAdapter.OnClickItem {
                override fun onClick(model: NavItemModel) {
                    when {
                        // A for-result target takes precedence; the action runs only when there is
                        // no target.
                        model.targetActivityForResult != null -> this@PrivacyListActivity.startActivityForResult(
                            Intent(
                                this@PrivacyListActivity,
                                model.targetActivityForResult
                            ), model.targetActivityResultCode
                        )
                        model.action != null -> model.executeAction()
                    }
                }
            })
        }

        listViewPrivacyList.layoutManager = GridLayoutManager(applicationContext, 1)
        listViewPrivacyList.setHasFixedSize(true)

        // Order of checks sets row order: privacy terms, then LGPD, then the account entry; an
        // empty or null HTML hides its row.
        if (!userPrefs.privacyTermHTML.isNullOrEmpty())
            navList.add(NavItemModel(getString(R.string.title_activity_privacy_term), null, PrivacyTermsActivity::class.java))

        if (!userPrefs.privacyTermLgpdHTML.isNullOrEmpty())
            navList.add(NavItemModel(getString(R.string.title_activity_lgpd), null, LGPDActivity::class.java))

        val titleRemoveAccount = if (showExitToFacebook) R.string.title_activity_unlink_account else R.string.title_activity_remove_account

        // Logged-out users get no account entry.
        if (userPrefs.logged)
            navList.add(NavItemModel(getString(titleRemoveAccount), null, RemoveAccountActivity::class.java))

        (listViewPrivacyList.adapter as NavItemAdapter).swap(navList)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // requestCode is not checked, so any entry returning RESULT_OK triggers the login test.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Leaving for MainActivity here covers the case where the launched screen logged the
            // user out.
            if (!userPrefs.logged) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
