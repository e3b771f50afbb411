/*
 * Shows a thank-you screen after an order, greeting the user by the stored name and thanking them
 * in the store's name. The OK button and Back both just finish the screen. On creation it also
 * deletes temporary files left from building the order.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import br.com.dorlato.mobypharma.BuildConfig
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.fromHtml
import br.com.dorlato.mobypharma.data.local.UserPrefs
import java.io.File

open class OrderReceivedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_received)

        val userPrefs = UserPrefs(applicationContext)

        findViewById<TextView>(R.id.text_hello).text =
            getString(R.string.label_order_received_hello, userPrefs.name).fromHtml()

        findViewById<TextView>(R.id.text_order_received).text =
            getString(R.string.label_order_received).fromHtml()

        findViewById<TextView>(R.id.text_thanks).text =
            getString(R.string.label_order_received_thanks, BuildConfig.storeName).fromHtml()

        findViewById<Button>(R.id.btnOK).setOnClickListener {
            finish()
        }

        // walk() goes recursively through the temp directory; each entry whose name contains
        // "new_order_file_" is deleted, and a failed delete is ignored.
        File(BaseActivity.DIR_TEMP_FILES(applicationContext)).walk()
            .forEach {
                if (it.name.contains("new_order_file_"))
                    it.delete()
            }
    }

    /**
     * Back does the same as OK, closing only this screen.
     */
    override fun onBackPressed() {
        finish()
    }
}
