/*
 * Sends the order's payment to the screen of its provider, chosen by the tenant setting.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response

/**
 * The tenant setting "MobyPayProvedorPagamento" names the payment provider: "Braspag",
 * "PagSeguro" or "MobyPay". A failed read or any other value ends in the load error.
 */
internal class OrderDetailPaymentObserver(
    private val activity: OrderDetailActivity,
    private val animated: Boolean
) : Observer<Response.TenantSettingsForKey?> {
    override fun onChanged(setting: Response.TenantSettingsForKey?) {
        // The value counts only when success is true, so a value with success false also ends in
        // the error.
        when (if (setting?.success == true) setting.value else null) {
            "Braspag" -> activity.goToBraspag(animated)
            "PagSeguro" -> activity.goToPagseguro(animated)
            "MobyPay" -> activity.goToMobypay(animated)
            else -> {
                // Loading is cleared only here; the three provider branches leave it as it is.
                activity.errorLoadPagamento()
                activity.orderViewModel.loading.value = false
            }
        }
    }
}
