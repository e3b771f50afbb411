/*
 * PagSeguro variant of the payment method screen. After the base class reads the order, it gets a
 * PagSeguro session from the app API, asks PagSeguro for the methods for that session and amount,
 * and only then fills the list. The session and the methods are stored in the base class fields
 * pagSeguroSessionID and formasPagamentoPagseguro for later steps.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import br.com.dorlato.mobypharma.data.repository.OrderRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OrderChoosePaymentTypePagseguroActivity : OrderChoosePaymentTypeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Once the order is read, the PagSeguro session and its payment methods for the order's
        // total are loaded, then the list with type "P". A failed session request (or one
        // without an id) ends in the error dialog.
        observerGetByApiIDCompleted.observe(this) {
            // Runs the request on the io scheduler and handles results on the main thread, where
            // the view model and views are used.
            OrderRepository(application).getPagSeguroSessionID(apiID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ session ->
                    pagSeguroSessionID = session
                    // A null production flag counts as false, and a null total as 0.0.
                    orderViewModel.getFormaPagamentoPagseguro(
                        session.sessionID!!,
                        session.production == true,
                        orderModel.valorTotal ?: 0.0
                    ).observe(this) { formas ->
                        formasPagamentoPagseguro = formas
                        // Called after formasPagamentoPagseguro is set, so the list is built from
                        // the methods just received.
                        loadFormasPagamentoApi(PAYMENT_TYPE_PAGSEGURO)
                    }
                }, { error ->
                    errorLoadFormasPagamento(error.message)
                })
        }
    }
}
