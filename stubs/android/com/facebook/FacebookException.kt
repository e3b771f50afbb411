// Stand-in for the Facebook SDK's FacebookException (the real SDK needs the maker's servers and
// credentials, absent in local runs and tests).
package com.facebook

/**
 * Only the message constructor; the SDK class also has no-argument and cause-taking constructors.
 */
open class FacebookException(message: String?) : RuntimeException(message)
