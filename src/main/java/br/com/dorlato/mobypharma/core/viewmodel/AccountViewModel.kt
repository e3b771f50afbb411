/*
 * Runs the account calls for the screens. Each method subscribes to an AccountRepository call on
 * the io scheduler, handles the answer on the main thread and returns a new LiveData the screen
 * observes for that call's outcome. Shared state lives in UserPrefs: login stores the tokens,
 * getDetalhes the user's data and the logged flag, update the edited profile, and logout clears it
 * all. loading and alertMessage from BaseViewModel carry the spinner and refusals, and transport
 * errors go through ApiExceptionRequest.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.ImageUtil
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import br.com.dorlato.mobypharma.data.repository.AccountRepository
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.json.JSONObject

/**
 * Sign-in (e-mail or Facebook), the user's details and profile, account removal and logout.
 */
class AccountViewModel(application: Application, private val accountRepository: AccountRepository) : BaseViewModel(application) {

    /**
     * The application context, so the view model keeps no activity alive.
     */
    private val context = application.applicationContext
    private val userPrefs = UserPrefs(context)
    /**
     * Filled once by getUser; the edits a screen makes to it are what update sends.
     */
    private val userLiveData = MutableLiveData<Request.User>()

    /** True once signed in (token stored); a refused login puts the server's message in alertMessage. */
    fun login(email: String, password: String): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        loading.value = true
        // observeOn before subscribeOn still runs the request on io; only the callbacks move to
        // the main thread, where LiveData.value may be set.
        accountRepository.login(email, password)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ answer ->
                if (answer.success && !answer.accessToken.isNullOrEmpty()) {
                    // Reached only when success comes with a non-empty token; anything else counts
                    // as refused.
                    storeSession(answer)
                    result.value = true
                } else {
                    loading.value = false
                    alertMessage.value = answer.message ?: context.getString(R.string.error_login_refused)
                    result.value = false
                }
            }, { error ->
                ApiExceptionRequest(error, "login")
                // ApiExceptionRequest has already cleared loading and shown the error (or opened
                // sign-in on 401), so the screen only gets false.
                result.value = false
            })
        return result
    }

    /** The server's answer to the Facebook token (null when the request failed). */
    fun facebookLogin(token: String, email: String?, criarConta: Boolean, aceiteTermo: Boolean, activity: Activity): LiveData<Response.Login?> {
        val result = MutableLiveData<Response.Login?>()
        // loading is not set here, only cleared on a refusal or error. The caller gets the whole
        // answer and reads success and message itself.
        accountRepository.facebookLogin(Request.FacebookLogin(token, email, criarConta, aceiteTermo))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ answer ->
                if (answer.success && !answer.accessToken.isNullOrEmpty()) {
                    storeSession(answer)
                } else {
                    loading.value = false
                }
                result.value = answer
            }, { error ->
                Log.e("facebookLogin", error.message ?: error.toString())
                loading.value = false
                // A transport error is only logged, not shown; null tells it apart from a refused
                // answer.
                result.value = null
            })
        return result
    }

    /** The Facebook profile (id, name, email) of the token. */
    fun facebookMeRequest(accessToken: AccessToken, activity: Activity, owner: LifecycleOwner): LiveData<JSONObject?> {
        val result = MutableLiveData<JSONObject?>()
        // json is null when the Graph request fails; postValue works whichever thread runs the
        // callback.
        GraphRequest.newMeRequest(accessToken) { json, _ -> result.postValue(json) }.executeAsync()
        return result
    }

    /** Loads the signed-in user into UserPrefs (logged = true). */
    fun getDetalhes(subscribeInFirebase: Boolean = false): LiveData<Response.UserDetails?> {
        val result = MutableLiveData<Response.UserDetails?>()
        loading.value = true
        accountRepository.getDetalhes()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ details ->
                loading.value = false
                // UserPrefs is written only on success, and logged is set after the user's fields.
                if (details.success) {
                    userPrefs.name = details.name
                    userPrefs.email = details.email
                    userPrefs.phone = details.phone
                    userPrefs.cpf = details.cpf
                    userPrefs.birthday = details.birthday
                    userPrefs.gender = details.gender
                    userPrefs.userId = details.userId
                    userPrefs.logged = true
                } else {
                    alertMessage.value = details.message ?: context.getString(R.string.error_request_refused)
                }
                // The answer goes to the screen in both cases; null means only a transport error.
                result.value = details
            }, { error ->
                ApiExceptionRequest(error, "getDetalhes")
                result.value = null
            })
        return result
    }

    /** True when the server removed (or unlinked) the account; a refusal shows its message. */
    fun removeAccount(password: String): LiveData<Boolean?> {
        val result = MutableLiveData<Boolean?>()
        loading.value = true
        accountRepository.removeAccount(password)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ answer ->
                loading.value = false
                if (!answer.success) {
                    alertMessage.value = answer.message ?: context.getString(R.string.error_request_refused)
                }
                // Three outcomes: true when done, false when refused (message shown), null on a
                // transport error.
                result.value = answer.success
            }, { error ->
                ApiExceptionRequest(error, "removeAccount")
                result.value = null
            })
        return result
    }

    fun logout() {
        // Clears every stored value, tokens included, and ends the Facebook session too.
        userPrefs.clear()
        LoginManager.getInstance().logOut()
    }

    /**
     * A fixed name in the app's private files directory. The file may not exist, and the returned
     * File is never null.
     */
    fun getFileProfile(): File? = File(context.filesDir, "profile.jpg")

    /** The profile being edited, first filled from UserPrefs. */
    fun getUser(): MutableLiveData<Request.User> {
        // Only the first call reads UserPrefs, so later edits to the value survive repeated calls.
        if (userLiveData.value == null) {
            userLiveData.value = Request.User(userPrefs.name, userPrefs.email, userPrefs.phone, userPrefs.cpf, userPrefs.gender, userPrefs.birthday)
        }
        return userLiveData
    }

    /**
     * Sends getUser()'s profile (birthday "dd/MM/yyyy" is sent as "yyyy-MM-dd"; with updatePicture
     * the profile picture goes too); on success UserPrefs gets the new values.
     */
    fun update(updatePicture: Boolean): LiveData<Boolean?> {
        val result = MutableLiveData<Boolean?>()
        // getUser always sets a value, so the !! holds.
        val profile = getUser().value!!
        // No picture is sent when updatePicture is false or the file is missing.
        val picture = getFileProfile()?.takeIf { updatePicture && it.exists() }?.let { ImageUtil.convertImageFileToBase64(it) }
        // The copy carries the converted birthday and the picture; the profile in userLiveData
        // keeps its own values.
        val body = profile.copy(birthday = toDateUs(profile.birthday), picture = picture)

        loading.value = true
        accountRepository.update(body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ answer ->
                loading.value = false
                if (answer.success) {
                    // UserPrefs takes the values from body, in the form that was sent.
                    userPrefs.name = body.name
                    userPrefs.email = body.email
                    userPrefs.phone = body.phone
                    userPrefs.cpf = body.cpf
                    userPrefs.gender = body.gender
                    userPrefs.birthday = body.birthday
                } else {
                    alertMessage.value = answer.message ?: context.getString(R.string.error_request_refused)
                }
                result.value = answer.success
            }, { error ->
                ApiExceptionRequest(error, "update")
                result.value = null
            })
        return result
    }

    /** Asks the server for the current zone (UserPrefs.zoneId); a refusal shows its message. */
    fun getCurrentZone(): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        accountRepository.getCurrentZone(userPrefs.zoneId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ zone ->
                if (zone.success) {
                    // The stored zone changes only when the answer carries one.
                    zone.zoneId?.let { userPrefs.zoneId = it }
                } else {
                    alertMessage.value = zone.message ?: context.getString(R.string.error_request_refused)
                }
                result.value = zone.success
            }, { error ->
                ApiExceptionRequest(error, "getCurrentZone")
                // Unlike the other calls here, a transport error gives false, not null.
                result.value = false
            })
        return result
    }

    private fun storeSession(answer: Response.Login) {
        // Called only after a success that came with a non-empty access token.
        userPrefs.accessToken = answer.accessToken
        userPrefs.refreshToken = answer.refreshToken
    }

    private fun toDateUs(date: String?): String? {
        // Empty or null gives null. Text in dd/MM/yyyy becomes yyyy-MM-dd, and text that doesn't
        // parse is returned as it is.
        if (date.isNullOrEmpty()) return null
        return try {
            DateUtil.formatDate(DateUtil.stringToCalendar(date, DateUtil.Format.DATE_BR.string), DateUtil.Format.DATE_US.string)
        } catch (e: Exception) {
            date
        }
    }
}
