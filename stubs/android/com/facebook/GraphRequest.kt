// Stand-in for the Facebook SDK's GraphRequest / GraphResponse. There is no Facebook server in local
// runs and tests: the "me" request answers with the profile a caller put in GraphRequest.meProfile
// (null when none was set).
package com.facebook

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val callback: GraphJSONObjectCallback?) {

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    /** Answers on the main thread, later, as the real request does. */
    fun executeAsync() {
        val profile = meProfile?.let { JSONObject(it.toString()) }
        Handler(Looper.getMainLooper()).post {
            callback?.onCompleted(profile, GraphResponse())
        }
    }

    companion object {
        /** Test hook: the profile the "me" request answers with (e.g. id, name, email). */
        @JvmStatic
        var meProfile: JSONObject? = null

        /**
         * The token is ignored; the SDK sends it with the Graph API request.
         */
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(callback)
    }
}

class GraphResponse
