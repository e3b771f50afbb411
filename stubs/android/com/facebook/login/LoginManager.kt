// Stand-in for the Facebook SDK's LoginManager. The real login needs the maker's servers and
// credentials; here logIn grants nothing by itself. The outcome reaches the registered callback
// when a test delivers it through the CallbackManager.
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginManager private constructor() {

    fun logIn(activity: Activity, permissions: Collection<String>?) {
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    /**
     * Any other CallbackManager is ignored here, where the SDK throws FacebookException.
     */
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        (callbackManager as? CallbackManagerImpl)?.loginCallback = callback
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
