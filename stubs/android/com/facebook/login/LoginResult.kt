// Stand-in for the Facebook SDK's LoginResult (the real SDK needs the maker's servers and
// credentials, absent in local runs and tests).
package com.facebook.login

import com.facebook.AccessToken

/**
 * Only the token; the SDK's result also carries the granted and denied permission sets.
 */
class LoginResult(val accessToken: AccessToken)
