/*
 * Each service getter builds a new Retrofit instance on every call, all over the one shared
 * OkHttpClient. Only api() adds a per-request interceptor that reads the stored token; the
 * loyalty, PagSeguro and Braspag services get the plain client.
 */
package br.com.dorlato.mobypharma.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import br.com.dorlato.mobypharma.BuildConfig
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.remote.braspag.BraspagApi
import br.com.dorlato.mobypharma.data.remote.fidelimax.FidelimaxApi
import br.com.dorlato.mobypharma.data.remote.mobyPharma.MobyPharmaApi
import br.com.dorlato.mobypharma.data.remote.pagseguro.PagSeguroApi
import java.util.concurrent.Executor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services from the BuildConfig base URLs. Call.enqueue callbacks run on the
 * main thread (they set LiveData values).
 */
object ApiClient {

    /**
     * Shared base client; api() derives a client from it with newBuilder, which keeps its
     * connection pool and dispatcher.
     */
    private val http = OkHttpClient()
    /**
     * Applies only to Call callbacks; Observables from RxJava2CallAdapterFactory.create() run
     * synchronously on the thread that subscribes.
     */
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .callbackExecutor(mainThread)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /** The app's API; each request carries the stored access token. */
    fun api(context: Context): MobyPharmaApi {
        val userPrefs = UserPrefs(context.applicationContext)
        val client = http.newBuilder().addInterceptor { chain ->
            val token = userPrefs.accessToken
            // A null or empty token sends the request unchanged, without an Authorization header.
            val request = if (token.isNullOrEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }.build()
        return retrofit(BuildConfig.API_URL, client).create(MobyPharmaApi::class.java)
    }

    fun fidelimax(): FidelimaxApi = retrofit(BuildConfig.FIDELIMAX_URL, http).create(FidelimaxApi::class.java)

    fun pagSeguro(): PagSeguroApi = retrofit(BuildConfig.PAGSEGURO_URL, http).create(PagSeguroApi::class.java)

    fun braspag(): BraspagApi = retrofit(BuildConfig.BRASPAG_URL, http).create(BraspagApi::class.java)
}
