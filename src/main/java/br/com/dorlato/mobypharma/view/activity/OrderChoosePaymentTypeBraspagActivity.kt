/*
 * Braspag variant of the payment method screen: it waits for the base class to read the order,
 * then loads the method list.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle

class OrderChoosePaymentTypeBraspagActivity : OrderChoosePaymentTypeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Once the order is read, the payment methods are loaded with type "B".
        observerGetByApiIDCompleted.observe(this) {
            loadFormasPagamentoApi(PAYMENT_TYPE_BRASPAG)
        }
    }
}
