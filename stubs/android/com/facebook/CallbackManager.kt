// Stand-in for the Facebook SDK's CallbackManager. The real one receives the result of the
// Facebook login screen, which needs the maker's servers and credentials; here no login screen
// exists, so a test hands the outcome in with deliverSuccess / deliverCancel / deliverError.
package com.facebook

import android.content.Intent
import com.facebook.login.LoginResult

interface CallbackManager {

    /** No Facebook screen runs in the stand-in, so no activity result belongs to it: false. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    /** Test hook: a successful login; the token becomes the current one, then onSuccess runs. */
    fun deliverSuccess(result: LoginResult)

    /** Test hook: the user cancelled the login. */
    fun deliverCancel()

    /** Test hook: the login failed. */
    fun deliverError(error: FacebookException)

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

/** The only CallbackManager; LoginManager.registerCallback stores the login callback here. */
class CallbackManagerImpl : CallbackManager {

    var loginCallback: FacebookCallback<LoginResult>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    override fun deliverSuccess(result: LoginResult) {
        AccessToken.setCurrentAccessToken(result.accessToken)
        loginCallback?.onSuccess(result)
    }

    override fun deliverCancel() {
        loginCallback?.onCancel()
    }

    override fun deliverError(error: FacebookException) {
        loginCallback?.onError(error)
    }
}
