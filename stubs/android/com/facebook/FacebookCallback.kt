// Stand-in for the Facebook SDK's FacebookCallback (the real SDK needs the maker's servers and
// credentials, absent in local runs and tests).
package com.facebook

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}
