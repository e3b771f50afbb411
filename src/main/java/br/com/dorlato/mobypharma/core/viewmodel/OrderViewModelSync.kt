/*
 * The steps of OrderViewModel's sync chains, written as factory functions. Each step writes a
 * MutableLiveData that the next step observes, so a chain moves forward only when the previous
 * step sets its value. The shared holders (BooleanRef flags, lists and OrderModel objects) are
 * changed in place and read by later steps. In the detail chain, a failing step sets syncOutCome
 * to false instead of feeding the next one.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import br.com.dorlato.mobypharma.data.repository.OrderItemRepository
import br.com.dorlato.mobypharma.data.repository.OrderMessageRepository
import br.com.dorlato.mobypharma.data.repository.OrderRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

// The steps of OrderViewModel's chains (sync, syncOrderDetail, syncOrderMessage). Each step gets
// the shared holders and the LiveData that starts the next step.

// --- sync: orders pending upload -> upload -> refresh from the API ---

internal fun syncOrdersSuccess(
    hasError: Ref.BooleanRef, log: (String?) -> Unit, ordersGet: ArrayList<OrderModel>,
    ordersSeparatedBySync: MutableLiveData<ArrayList<OrderModel>>
) = Consumer<List<OrderModel>> {
    hasError.element = false
    // ordersGet keeps every pending order, and the same list later goes to updatedOrders as the
    // step's result.
    ordersGet.addAll(it)
    log("${it.size} pedido(s) a enviar")
    // A new list of the same order objects, so changes made while sending also show up in
    // ordersGet.
    ordersSeparatedBySync.value = ArrayList(it)
}

internal fun syncOrdersError(
    hasError: Ref.BooleanRef, log: (String?) -> Unit, ordersSeparatedBySync: MutableLiveData<ArrayList<OrderModel>>
) = Consumer<Throwable> {
    hasError.element = true
    log("Erro ao consultar pedidos do banco: ${it.message}")
    // An empty list still fires the observer, which then moves on at once.
    ordersSeparatedBySync.value = arrayListOf()
}

/** Sends each pending order; a sent one gets its api id, is marked synced and saved. */
internal fun syncOrdersObserver(
    vm: OrderViewModel, ordersGet: ArrayList<OrderModel>, log: (String?) -> Unit,
    updatedOrders: MutableLiveData<ArrayList<OrderModel>?>
) = Observer<ArrayList<OrderModel>> { orders ->
    if (orders.isNullOrEmpty()) {
        // Nothing to send: the chain moves on with ordersGet as it is.
        updatedOrders.value = ordersGet
        return@Observer
    }
    // Counts down the answers, so updatedOrders is set once, when the last order is through. With
    // 3 orders, one refused and two sent: the refusal counts at once, and each sent order counts
    // after its local save, so the count reaches 0 on the third.
    var restantes = orders.size
    val done = {
        restantes--
        if (restantes == 0) updatedOrders.value = ordersGet
    }
    for (order in orders) {
        val result = MutableLiveData<Response.OrderInsert>()
        result.observeForever { answer ->
            if (answer != null && answer.success) {
                // Changes the shared object, so ordersGet holds the new api id and flag.
                order.apiid = answer.pedidoId
                order.flagSync = true
                // Counts whatever the save's outcome.
                vm.saveOrderDB(order).observeForever { done() }
            } else {
                log("Pedido ${order.id} não enviado: ${answer?.message}")
                // A refused or null answer still counts, or the count would never reach 0.
                done()
            }
        }
        vm.save(result, order)
    }
}

/** Refreshes the stored orders from the API, then ends the sync. */
internal fun syncRefreshObserver(vm: OrderViewModel, log: (String?) -> Unit, syncOutcome: MutableLiveData<Boolean>) =
    Observer<ArrayList<OrderModel>?> {
        log("Atualizando pedidos a partir da API")
        // The observed list is ignored; the refresh always runs, and its result decides
        // syncOutcome.
        OrderRepository(vm.context).refreshFromApi()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ list ->
                log("${list.size} pedido(s) atualizados")
                syncOutcome.value = true
            }, { error ->
                vm.ApiExceptionRequest(error, "syncRefresh")
                syncOutcome.value = false
            })
    }

/**
 * Ends the sync as a success without refreshing from the API.
 */
internal fun syncNoRefreshObserver(syncOutcome: MutableLiveData<Boolean>) =
    Observer<ArrayList<OrderModel>?> { syncOutcome.value = true }

// --- syncOrderDetail: API detail -> stored row -> merge -> save -> items ---

/** Keeps the API detail in `order`. */
internal fun syncOrderDetailFetched(order: OrderModel, log: (String?) -> Unit, orderDetailApi: MutableLiveData<Boolean>) =
    Consumer<OrderModel> {
        // The detail is merged into the caller's order object, which later steps read.
        OrderMap.MergeWithFieldsFromOrderDetail(order, it)
        log("Detalhe do pedido ${order.apiid} recebido")
        orderDetailApi.value = true
    }

/** Reads the stored row of the order into `orderBD` (left new when the order isn't stored). */
internal fun syncOrderDetailReadStored(
    vm: OrderViewModel, order: OrderModel, orderBD: OrderModel, countConsecutiveFail: Ref.BooleanRef,
    log: (String?) -> Unit, updateOrderAPI: MutableLiveData<Boolean>, syncOutCome: MutableLiveData<Boolean>
) = Observer<Boolean> { ok ->
    if (ok != true) {
        // The failure flag is set for the caller, and the chain stops with false.
        countConsecutiveFail.element = true
        syncOutCome.value = false
        return@Observer
    }
    countConsecutiveFail.element = false
    // Relies on an earlier step having set order.apiid; null would throw here.
    vm.getByApiID(order.apiid!!).observeForever { stored ->
        if (stored != null) {
            // Local fields the next step copies onto orderApi: local id, address id and sync flag.
            orderBD.id = stored.id
            orderBD.enderecoId = stored.enderecoId
            orderBD.flagSync = stored.flagSync
            OrderMap.MergeWithFieldsFromOrderObject(orderBD, stored)
            OrderMap.MergeWithFieldsFromOrderDetail(orderBD, stored)
        } else {
            log("Pedido ${order.apiid} não está no banco")
        }
        // Moves on whether or not the order was stored; when it wasn't, orderBD keeps its
        // defaults.
        updateOrderAPI.value = true
    }
}

/** Merges the API detail over the stored row into `orderApi` and saves it. */
internal fun syncOrderDetailMergeAndSave(
    vm: OrderViewModel, orderApi: OrderModel, orderBD: OrderModel, order: OrderModel, log: (String?) -> Unit,
    saveOrderDB: MutableLiveData<Boolean>, syncOutCome: MutableLiveData<Boolean>
) = Observer<Boolean> {
    // orderApi gets the local fields from orderBD, then its stored fields, and the API detail from
    // order is merged last.
    orderApi.id = orderBD.id
    orderApi.enderecoId = orderBD.enderecoId
    orderApi.flagSync = orderBD.flagSync
    OrderMap.MergeWithFieldsFromOrderObject(orderApi, orderBD)
    OrderMap.MergeWithFieldsFromOrderDetail(orderApi, order)
    vm.saveOrderDB(orderApi).observeForever { saved ->
        if (saved != true) {
            // A failed save ends the chain with false, and the items are not saved.
            log("Erro ao salvar o pedido ${orderApi.apiid}")
            syncOutCome.value = false
        } else {
            saveOrderDB.value = true
        }
    }
}

/** Stores the order's items under its local id. */
internal fun syncOrderDetailSaveItems(
    vm: OrderViewModel, orderApi: OrderModel, log: (String?) -> Unit,
    listOrderItem: MutableLiveData<Boolean>, syncOutCome: MutableLiveData<Boolean>
) = Observer<Boolean> {
    // itens may hold other IModel kinds; only OrderItemModel rows are saved, and a null list saves
    // none.
    val itens = orderApi.itens?.filterIsInstance<OrderItemModel>() ?: emptyList()
    // Keyed by orderApi.id, the local id set in the merge step.
    OrderItemRepository(vm.context).saveDB(orderApi.id, itens)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({
            listOrderItem.value = true
        }, { error ->
            log("Erro ao salvar itens: ${error.message}")
            syncOutCome.value = false
        })
}

internal fun syncOrderDetailDone(vm: OrderViewModel, orderApi: OrderModel, log: (String?) -> Unit, syncOutCome: MutableLiveData<Boolean>) =
    Observer<Boolean> {
        log("Pedido ${orderApi.apiid} sincronizado")
        // Last step: the whole chain succeeded.
        syncOutCome.value = true
    }

// --- syncOrderMessage: stored order -> messages from the API stored -> done ---

internal fun syncOrderMessageOrderFound(pedido: OrderModel, log: (String?) -> Unit, getMessages: MutableLiveData<Boolean>) =
    Consumer<OrderModel> {
        // Takes the local and API ids from the stored order; the fetch step stores the messages
        // under the local one.
        pedido.id = it.id
        pedido.apiid = it.apiid
        getMessages.value = true
    }

internal fun syncOrderMessageOrderMissing(log: (String?) -> Unit, getMessages: MutableLiveData<Boolean>) = Consumer<Throwable> {
    log("Pedido não encontrado no banco: ${it.message}")
    // false still fires the next observer, which turns it into success = false.
    getMessages.value = false
}

/** Fetches the messages from the API and stores them under the local order id. */
internal fun syncOrderMessageFetch(
    vm: OrderViewModel, pedido: OrderModel, orderApiID: Int, mensagens: List<OrderMessageModel>, log: (String?) -> Unit,
    saveMessages: MutableLiveData<Boolean>, success: MutableLiveData<Boolean>
) = Observer<Boolean> { ok ->
    if (ok != true) {
        success.value = false
        return@Observer
    }
    // orderApiID picks the messages to fetch; pedido.id, set one step earlier, is where they are
    // stored.
    OrderMessageRepository(vm.context).syncFromApi(orderApiID, pedido.id)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({ list ->
            log("${list.size} mensagem(ns) salvas")
            saveMessages.value = true
        }, { error ->
            vm.ApiExceptionRequest(error, "syncOrderMessage")
            // false goes on to the done step, which passes it on as the chain's result.
            saveMessages.value = false
        })
}

internal fun syncOrderMessageDone(
    vm: OrderViewModel, mensagens: List<OrderMessageModel>, log: (String?) -> Unit,
    success: MutableLiveData<Boolean>, orderApiID: Int
) = Observer<Boolean> {
    log("Mensagens do pedido $orderApiID sincronizadas: $it")
    // success mirrors whether the messages were saved.
    success.value = it
}
