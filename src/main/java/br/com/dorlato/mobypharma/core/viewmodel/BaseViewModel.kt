/*
 * Base of the app's view models. The three LiveData carry the spinner, toasts and alerts each
 * screen observes, and ApiExceptionRequest turns a failed request into one of them or into a jump
 * to sign-in.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.app.data.model.EmptyModel
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.view.activity.SignInActivity
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Loading flag and messages the screens observe. Each LiveData is reachable both as a property
 * (`loading`) and as a getter call (`getLoading()`); the property's JVM getter is renamed so the
 * two don't clash.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    @get:JvmName("loadingLiveData")
    val loading = MutableLiveData<Boolean>()

    @get:JvmName("toastMessageLiveData")
    val toastMessage = MutableLiveData<String>()

    @get:JvmName("alertMessageLiveData")
    val alertMessage = MutableLiveData<String>()

    fun getLoading() = loading

    fun getToastMessage() = toastMessage

    fun getAlertMessage() = alertMessage

    /** Copies the message of another view model. */
    fun setAlertMessage(liveData: LiveData<String>) {
        // A null value is skipped, so the current alert stays.
        liveData.value?.let { alertMessage.value = it }
    }

    /** A one-row list holding the placeholder text. */
    fun emptyList(res: Int): List<IModel> = listOf(EmptyModel(getApplication<Application>().getString(res)))

    /**
     * Shows the server's message of a refused request (else the connection error). A refused
     * session (HTTP 401) opens the sign-in screen in its refresh-token-error mode.
     */
    fun ApiExceptionRequest(t: Throwable, tag: String) {
        Log.e(tag, t.message ?: t.toString())
        val context = getApplication<Application>()
        // Cleared first, so the spinner stops on every path, the 401 jump included.
        loading.value = false

        if (t is HttpException && t.code() == 401) {
            val intent = Intent(context, SignInActivity::class.java)
            // The context is the Application, not an activity, so starting an activity from it
            // needs a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(SignInActivity.extraRefreshTokenError, true)
            context.startActivity(intent)
            return
        }

        var message: String? = null
        if (t is HttpException) {
            try {
                // An empty or non-JSON body makes JSONObject throw, and the catch leaves message
                // null.
                val body = JSONObject(t.response()?.errorBody()?.string() ?: "")
                // The message key wins. When it is missing or JSON null, optString gives an empty
                // string or the text null, and the first entry of errors is used instead: a body
                // whose errors array starts with x gives x.
                message = body.optString("message").takeIf { it.isNotEmpty() && it != "null" }
                    ?: body.optJSONArray("errors")?.optString(0)?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                Log.d(tag, e.message ?: "")
            }
        }
        // Any non-HTTP error, or an HTTP body with neither field, shows the standard connection
        // message.
        alertMessage.value = message ?: context.getString(R.string.error_standard_request_internet)
    }
}
