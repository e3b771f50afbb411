// Stand-in for the Facebook SDK's AccessToken. The real SDK needs the maker's servers and app
// credentials, which local runs and tests do not have; this class only holds a token a caller gives.
package com.facebook

class AccessToken(val token: String, val userId: String) {

    companion object {
        private var current: AccessToken? = null

        /** The token of the current Facebook session; null when nobody is logged in. */
        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        /** Set by a delivered successful login (or by a test); null logs out. */
        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            // Kept only in memory; the SDK also caches the token and broadcasts the change.
            current = accessToken
        }
    }
}
