package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.View
import br.com.dorlato.mobypharma.R
import kotlinx.android.synthetic.main.activity_plain.*
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Plainest stand-in: shows the payment sent (the OBJECT_PAYMENT extra) and returns 200 on OK.
 */
class TransactionInfoActivity : PlainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val forma = JSONObject(intent.getStringExtra(OrderPaymentPickupActivity.OBJECT_PAYMENT)!!)
            .getJSONObject("FormaDePagamento")
        val lines = arrayListOf(getString(R.string.transaction_info_forma, forma.optString("Forma")))
        if (forma.optString("Bandeira").isNotEmpty()) {
            lines.add(getString(R.string.transaction_info_bandeira, forma.optString("Bandeira")))
        }
        if (forma.optDouble("TrocoPara") > 0) {
            lines.add(getString(R.string.transaction_info_troco, getString(
                R.string.label_order_price,
                DecimalFormat(getString(R.string.format_price)).format(forma.optDouble("TrocoPara"))
            )))
        }
        textPlain.text = lines.joinToString("\n")

        btnPlain.visibility = View.VISIBLE
        btnPlain.setText(android.R.string.ok)
        btnPlain.setOnClickListener {
            setResult(200)
            finish()
        }
    }
}
