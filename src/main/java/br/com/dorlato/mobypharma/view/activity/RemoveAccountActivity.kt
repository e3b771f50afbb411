/*
 * Confirms removal of the user's account, or unlinking it when a Facebook access token is present.
 * onCreate builds an AccountViewModel and binds its loading, toast and alert streams to the
 * layout. It shows a password input only for a logged-in user without an external login. Confirm
 * calls removeAccount with the typed password, and on success a dialog appears whose button logs
 * out, returns RESULT_OK and closes the screen.
 */
package br.com.dorlato.mobypharma.view.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.AccountViewModelFactory
import br.com.dorlato.mobypharma.core.utils.fromHtml
import br.com.dorlato.mobypharma.core.viewmodel.AccountViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs

import com.facebook.AccessToken

import kotlinx.android.synthetic.main.activity_remove_account.*

class RemoveAccountActivity: BaseActivity() {
    companion object {
        val resultRemoveAccountActivity = 905
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userPrefs = UserPrefs(applicationContext)
        // A current Facebook access token marks an external login. It decides the title, whether
        // the password is asked for and which success message is shown.
        val externalLogin = (AccessToken.getCurrentAccessToken() != null)

        setContentView(R.layout.activity_remove_account)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if(externalLogin) {
            supportActionBar!!.setTitle(R.string.title_activity_unlink_account)
        }

        // Obtained through ViewModelProviders with the factory, so the same AccountViewModel
        // instance is kept across configuration changes of this activity.
        val viewModel =
            ViewModelProviders.of(this,
                AccountViewModelFactory(
                    application
                )
            ).get(AccountViewModel::class.java)

        // Status carregando / não carregando
        viewModel.getLoading().observe(this, Observer { loading ->
            viewLoading.findViewById<View>(R.id.viewLoading_mask).visibility =
                if (loading == true) View.VISIBLE else View.GONE
            viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility =
                if (loading == true) View.VISIBLE else View.GONE
            // While a request runs, the password field and both buttons are disabled, so no second
            // removal can start until loading ends; a null value counts as not loading.
            inputPassword.isEnabled = loading != true
            btnCancel.isEnabled = loading != true
            btnConfirm.isEnabled = loading != true
        })

        // Mensagem toast
        viewModel.getToastMessage().observe(this, Observer { message ->
            if (!message.isNullOrEmpty()) {
                // Null or empty messages are skipped, so clearing the value in the view model
                // shows nothing.
                showMessage(message)
            }
        })

        // Mensagem de alerta
        viewModel.getAlertMessage().observe(this, Observer { message ->
            if (!message.isNullOrEmpty()) {
                // Alerts go through the same showMessage call as toasts, so both kinds look the
                // same on this screen.
                showMessage(message)
            }
        })

        text_remove_account.text = getString(R.string.text_remove_account).fromHtml()

        // The password is asked for only when a user is logged in without an external login;
        // otherwise the input is hidden and removeAccount receives whatever text it holds.
        if (userPrefs.logged && !externalLogin) {
            text_remove_account_confirm.visibility = View.VISIBLE
            inputLayoutPassword.visibility = View.VISIBLE
        } else {
            text_remove_account_confirm.visibility = View.GONE
            inputLayoutPassword.visibility = View.GONE
        }

        btnCancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        btnConfirm.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap observes the LiveData returned for that request, and only a true result
                // shows the dialog; false or null leaves the screen as it is.
                viewModel.removeAccount( inputPassword.text.toString() )
                    .observe(this@RemoveAccountActivity, Observer { result ->
                        result?.let {
                            if ( result ) {
                                showMessage(
                                    getString(
                                        if(externalLogin) R.string.success_unlink_account
                                        else R.string.success_remove_account
                                    ),
                                    getString(R.string.label_attention),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        viewModel.logout() //fazer logout
                                        // Logout, RESULT_OK and finish run only when the dialog's
                                        // button is pressed, not as soon as the removal succeeds.
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    },
                                    true
                                )
                            }
                        }
                    })
            }
        })
    }

    // The up arrow enabled in onCreate closes the screen without setting a result; other items go
    // to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
