/*
 * Small factories of RxJava callbacks for OrderViewModel. Each takes the LiveData a call returned
 * and gives back the Consumer or Action that writes the outcome into it, so it must run on the
 * main thread, where setValue is allowed. Two comparators set the order of the order list.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

// Result handlers of OrderViewModel's single calls: each hands the answer to the LiveData the call
// returned.

internal fun getByApiIdSuccess(order: MutableLiveData<OrderModel>) = Consumer<OrderModel> { order.value = it }

/**
 * Same handler as getByApiIdSuccess, used for reads by local id.
 */
internal fun getByIdSuccess(order: MutableLiveData<OrderModel>) = Consumer<OrderModel> { order.value = it }

/**
 * The Long the save emits is ignored; only completion matters.
 */
internal fun saveOrderDBSuccess(success: MutableLiveData<Boolean>) = Consumer<Long> { success.value = true }

/**
 * A failure becomes false, and its message is logged when there is one.
 */
internal fun saveOrderDBError(success: MutableLiveData<Boolean>) = Consumer<Throwable> {
    success.value = false
    it.message?.let { msg -> Log.e("saveOrderDB", msg) }
}

internal fun saveSuccess(order: MutableLiveData<Response.OrderInsert>) = Consumer<Response.OrderInsert> { order.value = it }

/**
 * Copies the server's success flag, so a refused upload gives false.
 */
internal fun syncAttachmentSuccess(result: MutableLiveData<Boolean>) = Consumer<Response.Simple> { result.value = it.success }

/**
 * Saving attachments emits their ids, which are ignored here.
 */
internal fun saveOrderAttachmentDBSuccess(success: MutableLiveData<Boolean>) = Consumer<List<Long>> { success.value = true }

internal fun getItensSuccess(result: MutableLiveData<List<OrderItemModel>>) = Consumer<List<OrderItemModel>> { result.value = it }

internal fun getMessagesSuccess(result: MutableLiveData<List<OrderMessageModel>>) = Consumer<List<OrderMessageModel>> { result.value = it }

internal fun saveMessageApiSuccess(success: MutableLiveData<Boolean>) = Consumer<Response.Simple> { success.value = it.success }

/**
 * retorno gets the whole answer, so the screen reads success and message itself.
 */
internal fun setFormaPagamentoSuccess(retorno: MutableLiveData<Response.FormaPagamento>) = Consumer<Response.FormaPagamento> { retorno.value = it }

internal fun efetuarPagamentoSuccess(retorno: MutableLiveData<Response.Simple>) = Consumer<Response.Simple> { retorno.value = it }

internal fun efetuarPagamentoMobypaySuccess(retorno: MutableLiveData<Response.SimplePT>) = Consumer<Response.SimplePT> { retorno.value = it }

/**
 * An Action, not a Consumer: this save completes without a value.
 */
internal fun saveOrderDadosPagamentoDBSuccess(saved: MutableLiveData<Boolean>) = Action { saved.value = true }

/**
 * Like saveOrderDBError, a failure writes false and is logged under its own tag.
 */
internal fun saveOrderDadosPagamentoDBError(saved: MutableLiveData<Boolean>) = Consumer<Throwable> {
    saved.value = false
    it.message?.let { msg -> Log.e("saveOrderDadosPagamento", msg) }
}

internal fun getDadosPagamentoDBSuccess(dadosPagamento: MutableLiveData<OrderDadosPagamentoModel>) =
    Consumer<OrderDadosPagamentoModel> { dadosPagamento.value = it }

/** Primary order of the list: orders waiting for the customer's payment first, then the rest. */
internal fun orderAscendingComparator(): Comparator<OrderModel> = compareBy { if (it.podePagar()) 0 else 1 }

/** Newest first: by creation date, then by order number. */
internal fun orderDescendingComparator(): Comparator<OrderModel> =
    compareByDescending<OrderModel> { it.dataCriacao }.thenByDescending { it.numeroPedido }
