/*
 * Runs on each click and reads SignInActivity's synthetic view fields and its viewModel, so it
 * works only with that activity attached.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.R
import kotlinx.android.synthetic.main.activity_sign_in.*

/** Enter button of SignInActivity: checks both fields, signs in, then loads the user's details. */
class EnterClickListener(private val activity: SignInActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The email is trimmed but the password is kept as typed, so spaces in the password count.
        val email = activity.inputEmail.text.toString().trim()
        val pwd = activity.inputPwd.text.toString()

        // The email is checked first, so with both fields empty only the email hint is named.
        val missingHint = when {
            email.isEmpty() -> R.string.hint_email
            pwd.isEmpty() -> R.string.hint_password
            else -> null
        }
        if (missingHint != null) {
            activity.showMessage(activity.getString(R.string.error_require_field, activity.getString(missingHint)))
            return
        }

        // Every click observes a new login LiveData; a false or null result does nothing here.
        activity.viewModel.login(email, pwd).observe(activity, Observer { success ->
            if (success == true) {
                activity.getUserDetails()
            }
        })
    }
}
