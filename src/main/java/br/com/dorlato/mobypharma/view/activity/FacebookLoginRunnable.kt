/*
 * Runs the Facebook sign-in for SignInActivity. It clears any current Facebook session, starts a
 * login asking for public_profile and email, and registers a callback on the activity's
 * callbackManager. On success the token goes to the view model's facebookLogin. If the backend
 * accepts it or returns a sign-up code, the Facebook profile is fetched and either SignUpActivity
 * opens prefilled or user details load. Results only arrive because SignInActivity forwards
 * onActivityResult to callbackManager.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.view.App
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLoginRunnable(private var activity: SignInActivity) : Runnable {

    override fun run() {
        // An existing session is logged out so that logIn starts from a fresh login instead of the
        // cached token.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        LoginManager.getInstance().logIn(activity, mutableListOf("public_profile", "email"))
        // The callback is registered after logIn is called and still gets the result, because the
        // result reaches callbackManager later through SignInActivity.onActivityResult.
        LoginManager.getInstance().registerCallback(activity.callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(result: LoginResult) {

                // A null or empty token is handled like a failure: it shows the error toast, stops
                // loading and makes no backend call.
                if (result.accessToken.token == null || result.accessToken.token.isEmpty()) {
                    activity.viewModel.toastMessage.value = activity.applicationContext.getString(R.string.error_login_facebook)
                    activity.viewModel.loading.value = false
                    return
                }

                Log.d("FacebookUserId", result.accessToken.userId)

                //Facebook Token caso cliente nao seja vinculado e precise registrar na activity de cadastro
                val facebookToken = result.accessToken.token
                // The observer's lifecycle owner is the activity, so the observer stays active
                // until the activity is destroyed.
                activity.viewModel.facebookLogin(result.accessToken.token, null, false, false, activity).observe(activity, { login ->
                    if (login != null && (login.success || activity.codesLoginFBToOpenSignUp.contains(login.errorCode))) {
                        val errorCode = login.errorCode
                        activity.viewModel.facebookMeRequest(result.accessToken, activity, activity).observe(activity, { jsonObject ->
                            if (jsonObject != null && activity.codesLoginFBToOpenSignUp.contains(errorCode)) {
                                var intent = Intent(activity, SignUpActivity::class.java)
                                intent.putExtra("EXTRA_NAME", jsonObject.optString("name"))
                                intent.putExtra("EXTRA_EMAIL", jsonObject.optString("email"))
                                intent.putExtra("EXTRA_FACEBOOK_SIGN_UP", true)
                                intent.putExtra("EXTRA_KEEP_PICTURE_PROFILE", true)
                                intent.putExtra("EXTRA_FACEBOOK_TOKEN", facebookToken)
                                // Request code 0 matches neither reqResetPwd nor reqSignUp. The
                                // result is only forwarded to callbackManager.
                                activity.startActivityForResult(intent, 0)
                            } else if (login.success) {
                                val bundle = Bundle()
                                bundle.putString("type", "FACEBOOK")
                                // The analytics "login" event is logged before the user details
                                // are requested.
                                App.firebaseAnalytics.logEvent("login", bundle)

                                // Passing true asks getDetalhes to subscribe in Firebase.
                                // MainActivity opens only if the details succeed.
                                activity.getUserDetails(true)
                            } else {
                                // A sign-up code without the Facebook profile logs nobody in.
                                activity.viewModel.toastMessage.value = activity.applicationContext.getString(R.string.error_login_facebook)
                            }
                        })
                    } else {
                        activity.viewModel.toastMessage.value = activity.applicationContext.getString(R.string.error_login_facebook)
                    }
                })
            }

            override fun onError(error: FacebookException) {
                // The SDK's message is appended to the generic error text.
                activity.viewModel.toastMessage.value = activity.applicationContext.getString(R.string.error_login_facebook) + " " + error.message
                activity.viewModel.loading.value = false
            }

            override fun onCancel() {
                // Cancel only hides loading and shows no message.
                activity.viewModel.loading.value = false
            }
        })
    }

}
