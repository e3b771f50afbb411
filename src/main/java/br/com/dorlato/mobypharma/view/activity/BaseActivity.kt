/*
 * Base screen for the app's activities: it shows one-button messages, copies text to the
 * clipboard, gives the folder for temporary files and shows the privacy term until it is accepted.
 * The privacy check reads UserPrefs; when no term is stored yet, it waits on App.settingsUpdate
 * and then calls itself again.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.fromHtml
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.view.App
import java.io.File

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds only the last dialog opened by showMessage; the privacy term dialog is not kept here.
     */
    var alertDialog: AlertDialog? = null

    companion object {
        // Folder of the temporary files the screens create (e.g. "new_order_file_*").
        fun DIR_TEMP_FILES(context: Context): String {
            val dir = File(context.filesDir, "temp_files")
            // Creates the folder and its parents on first use; later calls find it already there.
            dir.mkdirs()
            return dir.path
        }
    }

    fun showMessage(
        message: String?,
        title: String? = null,
        listener: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ) {
        // Each call opens a new dialog and overwrites the reference; an earlier dialog is not
        // dismissed.
        alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setCancelable(cancelable)
            .show()
    }

    /** Puts the text on the clipboard. */
    fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label is the copied text itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(this, R.string.label_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the stored privacy term until the user accepts it. On a first start the term arrives
     * with the settings update that App started, and is shown then.
     */
    fun showPrivacyTermIfNotAccepted() {
        val userPrefs = UserPrefs(applicationContext)
        if (userPrefs.privacyTermAccepted) return
        if (userPrefs.privacyTermHTML.isNullOrEmpty()) {
            // The observer stays attached for the activity's lifetime, so every true emission with
            // a stored term calls this method again, which returns at once after acceptance. When
            // App set no update, nothing is observed.
            App.settingsUpdate?.observe(this) { done ->
                if (done && !userPrefs.privacyTermHTML.isNullOrEmpty()) showPrivacyTermIfNotAccepted()
            }
            return
        }

        // Not cancelable, so only the accept button closes it, and that sets the flag that ends
        // later calls at the first check.
        AlertDialog.Builder(this)
            .setTitle(R.string.title_activity_privacy_term)
            .setMessage(userPrefs.privacyTermHTML!!.fromHtml())
            .setPositiveButton(R.string.label_accept) { _, _ -> userPrefs.privacyTermAccepted = true }
            .setCancelable(false)
            .show()
    }
}
