/*
 * Exposes loyalty-program data to the UI. Each method starts an Rx request on the io scheduler,
 * observes it on the main thread and returns a fresh LiveData at once, so the value arrives later.
 * A failed request sets that LiveData to null and logs the throwable message. getUserToken reuses
 * the token cached in userPrefs while it is unexpired. Otherwise it chains two requests, reading
 * credentials from the tenant setting and then asking fidelimaxRepository for a token.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.LoyaltyGiftModel
import br.com.dorlato.mobypharma.data.remote.fidelimax.Response
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response as MobyPharmaResponse
import br.com.dorlato.mobypharma.data.repository.FidelimaxRepository
import br.com.dorlato.mobypharma.data.repository.SettingsRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import org.json.JSONObject

class LoyaltyViewModel (application: Application, private val settingsRepository: SettingsRepository, private var fidelimaxRepository: FidelimaxRepository): BaseViewModel(application) {
    var context = application.applicationContext
    var userPrefs = UserPrefs(context)

    fun getUserToken(): LiveData<String> {
        val token = MutableLiveData<String>()

        //token novo existe?
        if(!userPrefs.loyaltyToken.isNullOrEmpty() && userPrefs.loyaltyExpiredAt != 0L) {
            // Compares epoch milliseconds. With loyaltyExpiredAt one minute ahead of now, the
            // stored token is put into the LiveData synchronously. Once now reaches that time, a
            // new token is requested.
            if(Calendar.getInstance().time.time < userPrefs.loyaltyExpiredAt) {
                token.value = userPrefs.loyaltyToken
                return token
            }
        }

        settingsRepository.getTenantSettingsForKey("LoyaltySettings")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<MobyPharmaResponse.TenantSettingsForKey> {
                if(it.success) {
                    // The setting value is a JSON string. If it fails to parse, RxJava routes the
                    // exception thrown inside this consumer to the error consumer below, which
                    // posts null.
                    val settings = JSONObject(it.value)

                    // optString yields an empty string for a missing login or password, and the
                    // token request still runs with those values.
                    fidelimaxRepository
                        .getUserToken(settings.optString("login"), settings.optString("password"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(Consumer<Response.Token> {
                            token.value = it.token
                        }, Consumer {
                            token.value = null
                            it.message?.let { it1 -> Log.d("LoyaltySettings", it1) }
                        })
                } else {
                    // When success is false no credentials are available, so observers get null
                    // and the first reported error is logged.
                    token.value = null
                    it?.errors?.first()?.let { it1 -> Log.d("LoyaltySettings", it1) }
                }
            }, Consumer {
                token.value = null
                it.message?.let { it1 -> Log.d("LoyaltySettings", it1) }
            })

        return token
    }

    fun getBalance(): LiveData<Int> {
        val balance = MutableLiveData<Int>()

        fidelimaxRepository.getBalance()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Response.Balance> {
                balance.value = it.pointsValue
            }, Consumer {
                balance.value = null
                it.message?.let { it1 -> Log.d("getBalance", it1) }
            })

        return balance
    }

    fun getGifts(): LiveData<List<LoyaltyGiftModel>> {
        val gifts = MutableLiveData<List<LoyaltyGiftModel>>()

        fidelimaxRepository.getGifts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Response.GiftList> {
                gifts.value = it.gifts
            }, Consumer {
                gifts.value = null
                it.message?.let { it1 -> Log.d("getGifts", it1) }
            })

        return gifts
    }

    fun buyGift(gift: LoyaltyGiftModel): LiveData<Response.Voucher> {
        val retorno = MutableLiveData<Response.Voucher>()

        fidelimaxRepository.buy(gift)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Response.Voucher> {
                // Only responseCode 100 passes through untouched. Codes 103 and 106 get errorMsg
                // replaced with the localized not-enough-points text. Any other code keeps the
                // service's errorMsg, which is logged. In every case observers receive the
                // Voucher, so they must check responseCode themselves.
                if(it.responseCode == 100)
                    retorno.value = it
                else if(it.responseCode == 103 || it.responseCode == 106) {
                    it.errorMsg = context.getString(R.string.error_loyalty_not_enough_points)
                    retorno.value = it
                } else {
                    retorno.value = it
                    it.errorMsg?.let { it1 -> Log.d("buy", it1) }
                }
            }, Consumer {
                // Null here means the request itself failed, unlike a rejected purchase, which
                // still yields a Voucher.
                retorno.value = null
                it.message?.let { it1 -> Log.d("buy", it1) }
            })

        return retorno
    }

    fun getPoints(): LiveData<Response.PointsList> {
        val data = MutableLiveData<Response.PointsList>()

        fidelimaxRepository.getPoints()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Response.PointsList?> {
                data.value = it
            }, Consumer {
                data.value = null
                it.message?.let { it1 -> Log.d("getPoints", it1) }
            })

        return data
    }
}
