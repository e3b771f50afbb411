/*
 * Sign-in screen. It builds AccountViewModel through its factory, binds the loading, toast and
 * alert LiveData to the UI, and wires the buttons to email login, password reset, sign-up and
 * Facebook login. When started with the refresh-token-error extra, it hides the up arrow, shows
 * the refresh error and ignores back presses. getUserDetails opens MainActivity and finishes this
 * screen once the details succeed. Every activity result is forwarded to callbackManager, which is
 * how the Facebook callback receives its login result.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.AccountViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.AccountViewModel
import com.facebook.CallbackManager
import kotlinx.android.synthetic.main.activity_sign_in.*
import kotlinx.android.synthetic.main.activity_sign_in.view.*

class SignInActivity : BaseActivity() {

    // This is set in onCreate and read by FacebookLoginRunnable, so that runnable must not run
    // before onCreate.
    internal lateinit var viewModel: AccountViewModel
    // These request codes are passed to startActivityForResult, but onActivityResult does not
    // branch on them.
    private val reqResetPwd = 1
    private val reqSignUp = 3
    // Created with the activity and shared with FacebookLoginRunnable, which registers its login
    // callback on it.
    var callbackManager: CallbackManager = CallbackManager.Factory.create()
    internal val codesLoginFBToOpenSignUp = arrayOf(158, 171) // error codes of the Facebook login that open the sign-up screen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A launch after a refresh-token error gets no up arrow.
        if (intent.getBooleanExtra(extraRefreshTokenError, false)) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        viewModel = ViewModelProviders.of(this, AccountViewModelFactory(application)).get(AccountViewModel::class.java)

        viewModel.loading.observe(this, Observer { loading ->
            val isLoading = loading == true
            // The mask and progress show while loading, and the email inputs and enter button are
            // disabled to stop a second submit.
            viewLoading.viewLoading_mask.visibility = if (isLoading) View.VISIBLE else View.GONE
            viewLoading.viewLoading_progress.visibility = if (isLoading) View.VISIBLE else View.GONE

            inputEmail.isEnabled = !isLoading
            inputPwd.isEnabled = !isLoading
            btnEnter.isEnabled = !isLoading
        })

        viewModel.toastMessage.observe(this, Observer { message ->
            if (message != null && message.isNotEmpty()) {
                showMessage(message)
            }
        })

        viewModel.alertMessage.observe(this, Observer { message ->
            if (message != null && message.isNotEmpty()) {
                showMessage(message)
            }
        })

        btnEnter.setOnClickListener(EnterClickListener(this))
        btnResetPwd.setOnClickListener {
            startActivityForResult(Intent(this@SignInActivity, ForgotPasswordActivity::class.java), reqResetPwd)
        }

        btnSignUp.setOnClickListener {
            startActivityForResult(Intent(this@SignInActivity, SignUpActivity::class.java), reqSignUp)
        }

        btnEnterFacebook.setOnClickListener(FacebookClickListener(this))

        // No savedInstanceState check is made, so this message shows on every creation of the
        // screen, including after recreation.
        if (intent.getBooleanExtra(extraRefreshTokenError, false)) {
            applicationContext.getString(R.string.error_refresh_token).also { showMessage(it) }
        }
    }

    companion object {
        const val extraRefreshTokenError = "EXTRA_REFRESH_TOKEN_ERROR"
    }

    // Defaults to false. The Facebook success path passes true.
    fun getUserDetails(subscribeInFirebase: Boolean = false) {
        viewModel.getDetalhes(subscribeInFirebase = subscribeInFirebase).observe(this, Observer { details ->
            if (details != null && details.success) {
                startActivity(Intent(this@SignInActivity, MainActivity::class.java))
                finish()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every request code is passed on here, including reset-password and sign-up. The Facebook
        // SDK picks out its own results.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // With the refresh-token-error extra set, the back press is swallowed.
        if (!intent.getBooleanExtra(extraRefreshTokenError, false)) super.onBackPressed()
    }
}
