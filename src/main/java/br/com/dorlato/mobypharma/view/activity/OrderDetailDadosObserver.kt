/*
 * Final step of the order-detail load. When payment data arrives, it copies the attachments and
 * the filtered item list into the activity, stores the payment data, renders through updateModel,
 * and then shows or hides the Pix section. It reaches the activity six parent hops up the chain.
 * At the end it removes the activity's observers from four of the chain's LiveData, so observers
 * from this sync are not left attached.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel

internal class OrderDetailDadosObserver(private val parent: OrderDetailSyncAttachments, private val itens: List<OrderItemModel>?) : Observer<OrderDadosPagamentoModel> {
    override fun onChanged(dados: OrderDadosPagamentoModel?) {
        val activity = parent.parent.parent.parent.parent.parent

        activity.orderAttachmentList = parent.listAttachments

        // Capitalizes each description and drops cancelled and nao_trabalha items, keeping items
        // with a null status. A null or empty list leaves orderModel.itens untouched.
        if (itens != null && !itens.isEmpty()) {
            activity.orderModel.itens = arrayListOf()
            for (item in itens) {
                item.descricao = activity.capitalize(string = item.descricao)
                if (item.statusItemPedidoId == null || item.statusItemPedidoId != EnumOrderUtil.OrderItemStatusId.cancelado.orderItemStatusId &&
                    item.statusItemPedidoId != EnumOrderUtil.OrderItemStatusId.nao_trabalha.orderItemStatusId
                ) {
                    activity.orderModel.itens?.add(item)
                }
            }
        }

        activity.orderDadosPagamento = dados

        activity.updateModel(valueOrderViewModelLoading = false)

        if (activity.orderModel.isAwaitingPixPayment) {
            activity.setPixSection(parent.parent.parent.parent.parent.showLoading)
        } else {
            activity.findViewById<LinearLayout>(R.id.pixSection).visibility = View.GONE
        }

        activity.observerSyncOrderDetail?.removeObservers(activity)
        activity.observerGetAttachments?.removeObservers(activity)
        activity.observerGetItens?.removeObservers(activity)
        activity.observerGetDadosPagamento?.removeObservers(activity)
    }
}
