package br.com.dorlato.mobypharma.data.remote.braspag

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The Braspag anti-fraud service, under BuildConfig.BRASPAG_URL.
 */
interface BraspagApi {

    /** GET fingerprint?session_id=ID — registers the device fingerprint ID; answer HTTP 200 (body ignored). */
    @GET("fingerprint")
    fun registerFingerprint(@Query("session_id") fingerprintID: String): Call<ResponseBody>
}
