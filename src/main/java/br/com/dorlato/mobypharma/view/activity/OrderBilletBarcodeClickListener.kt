/*
 * Click handler for the billet barcode number view.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import android.widget.TextView

/**
 * Tapping the barcode number copies it.
 */
internal class OrderBilletBarcodeClickListener : View.OnClickListener {
    /**
     * Requires a TextView inside a BaseActivity; any other view fails the casts.
     */
    override fun onClick(view: View) {
        (view.context as BaseActivity).copyToClipboard((view as TextView).text.toString())
    }
}
