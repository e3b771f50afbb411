/*
 * Used only by SignInActivity, whose viewModel and loading state it changes.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View

/** Facebook button of SignInActivity: loading on, then the login through FacebookLoginRunnable. */
class FacebookClickListener(private val activity: SignInActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.viewModel.loading.value = true
        // onClick already runs on the UI thread, so runOnUiThread runs the runnable at once rather
        // than posting it.
        activity.runOnUiThread(FacebookLoginRunnable(activity))
    }
}
