// Stand-in for Firebase Analytics. The real library sends events to the maker's servers with
// project credentials, absent in local runs and tests; this one keeps the events in memory so a
// test can read them (FirebaseAnalytics.getInstance(context).events).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Bundle?)

    /** Test hook: every logged event, oldest first. */
    val events = mutableListOf<Event>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(Event(name, params?.let { Bundle(it) }))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
