/*
 * Hands a link to whatever app handles ACTION_VIEW for it, usually the browser.
 */
package br.com.dorlato.mobypharma.core.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

class WebViewUtil {

    /** Opens url in the browser. */
    fun openWebView(url: String, activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
