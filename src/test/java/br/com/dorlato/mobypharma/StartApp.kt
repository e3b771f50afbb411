/*
 * Runs the app once and prints what the user would see. It re-runs App.onCreate against the stub
 * and waits for the settings to be stored. It then builds the manifest's launcher activity and
 * prints the visible texts of its window and of any shown dialogs, indented by depth.
 */
package br.com.dorlato.mobypharma

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.dorlato.mobypharma.view.App
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app (README: `mvn -q test -Dtest=StartApp`): the launcher activity from the manifest,
 * against the server replacement, and prints what its first screen shows. Not part of `mvn test`
 * (surefire only picks *Test classes).
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        // The Application was created before the server replacement was up: run its start again.
        (app as App).onCreate()
        waitUntil("the settings update") { prefs.privacyTermHTML != null }

        // Either !! fails at once if the manifest has no launcher entry.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.className) as Class<Activity>
        // setup() takes the activity through creation to a resumed, visible state.
        val activity = Robolectric.buildActivity(type, Intent().setComponent(launcher)).setup().get()
        idle()
        println("== ${launcher.className}")
        print(activity.window.decorView)
        ShadowDialog.getShownDialogs().forEach { println("== dialog"); print(it.window!!.decorView) }
    }

    private fun print(view: View, depth: Int = 0) {
        // A hidden or gone view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ".repeat(depth) + view.text)
        // Each child goes one level deeper, which adds two spaces of indent.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
