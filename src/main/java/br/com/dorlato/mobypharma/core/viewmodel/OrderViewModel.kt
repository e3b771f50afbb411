/*
 * Drives the order screens: it reads and writes orders and their attachments, items, messages and
 * payment data through five repositories, calls the payment services, and checks payment form
 * input. Almost every public method creates a fresh MutableLiveData, runs a repository Observable
 * on the io scheduler with results observed on the main thread, and returns the LiveData at once,
 * so callers must observe it and the value arrives later; failures usually post null or false.
 * Multi-step work in sync, syncOrderDetail and syncOrderMessage is chained: each stage posts to a
 * LiveData that the next stage observes forever. The two validate methods run synchronously and
 * return an error message, or an empty string when the input passes.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.AccountViewModelFactory
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.LuhnUtil
import br.com.dorlato.mobypharma.core.utils.StringUtil
import br.com.dorlato.mobypharma.core.utils.Validator
import br.com.dorlato.mobypharma.core.utils.getJSONByDotString
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.model.ZoneSettings
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import br.com.dorlato.mobypharma.data.repository.OrderAttachmentRepository
import br.com.dorlato.mobypharma.data.repository.OrderDadosPagamentoRepository
import br.com.dorlato.mobypharma.data.repository.OrderItemRepository
import br.com.dorlato.mobypharma.data.repository.OrderMessageRepository
import br.com.dorlato.mobypharma.data.repository.OrderRepository
import br.com.dorlato.mobypharma.view.activity.BaseActivity
import br.com.dorlato.mobypharma.view.activity.OrderPaymentOnlineMobypayActivity
import br.com.dorlato.mobypharma.view.activity.OrderPaymentOnlinePagseguroActivity
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.UUID
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback

/**
 * Built with the Application and the five repositories it wraps; apart from orders and
 * compositeDisposable it keeps no state between calls, so each call goes back to a repository.
 */
class OrderViewModel(
    application: Application,
    private val orderRepository: OrderRepository,
    private val orderAttachmentRepository: OrderAttachmentRepository,
    private val orderItemRepository: OrderItemRepository,
    private val orderMessageRepository: OrderMessageRepository,
    private val orderDadosPagamentoRepository: OrderDadosPagamentoRepository,
) : BaseViewModel(application) {

    /**
     * Application-wide context, used by getAttachments for toModel and for the phone-number error
     * message.
     */
    var context = application.applicationContext
    /**
     * Single LiveData shared by every getList call; each call reloads it, so all observers see the
     * newest list.
     */
    private var orders = MutableLiveData<List<IModel>>()
    private var stringUtil = StringUtil(application)
    /**
     * Holds only the subscriptions made by generatePixPayment; dispose() cancels them.
     */
    private val compositeDisposable = CompositeDisposable()


    /**
     * Starts a DB load and returns orders right away; the list arrives when loadData posts it. The
     * two flags pass through to control the shared loading indicator.
     */
    fun getList(startLoading: Boolean = true, stopLoadingOnFinish: Boolean = true): LiveData<List<IModel>> {

        loadData(startLoading, stopLoadingOnFinish)
        return orders
    }


    /**
     * Pushes locally pending orders to the API and can then refresh the DB, returning a LiveData
     * for the outcome. The work is a chain of LiveData stages rather than one Rx stream: each
     * stage posts a value that the next stage's forever-observer picks up.
     */
    fun sync(getApiAndRefreshBD: Boolean = true, startLoading: Boolean = false, stopLoadingOnFinish: Boolean = false): LiveData<Boolean> {
        if (startLoading) getLoading().value = true

        val syncOutcome = MutableLiveData<Boolean>()
        val tagSync = "SyncOrder"
        // Debug logger that drops null messages; it is handed to every stage, so all sync logs
        // share the SyncOrder tag.
        val log: (String?) -> Unit = { msg -> msg?.let { Log.d(tagSync, it) } }

        val ordersSeparatedBySync = MutableLiveData<ArrayList<OrderModel>>()
        // Boxed flag, so the success and error callbacks can both write the same value from inside
        // lambdas; a plain local val could not be reassigned there.
        val hasError = Ref.BooleanRef().also { it.element = false }
        // Passed both to the first stage's success callback and to the observer that syncs the
        // separated orders, so both work on the same list.
        val ordersGet = arrayListOf<OrderModel>()

        log("Consultando pedidos do banco para sincronizar na API")

        // separarPedidosParaSincronizar
        orderRepository.getListFromDBToSyncInAPI()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                syncOrdersSuccess(hasError, log, ordersGet, ordersSeparatedBySync),
                syncOrdersError(hasError, log, ordersSeparatedBySync)
            )


        // sincronizarPedidosSeparados
        val updatedOrders = MutableLiveData<ArrayList<OrderModel>?>()

        // Second stage: this observer fires whenever separated orders are posted, and it receives
        // updatedOrders to post into for the last stage.
        ordersSeparatedBySync.observeForever(syncOrdersObserver(this, ordersGet, log, updatedOrders))

        // getApiAndRefreshBD picks which observer turns updatedOrders into syncOutcome: the
        // refresh observer also gets this ViewModel and the logger, the no-refresh one gets only
        // syncOutcome.
        if (getApiAndRefreshBD) {
            updatedOrders.observeForever(syncRefreshObserver(this, log, syncOutcome))
        } else {
            updatedOrders.observeForever(syncNoRefreshObserver(syncOutcome))
        }


        //finalizando sync
        syncOutcome.observeForever {
            // Only a true outcome clears loading (when stopLoadingOnFinish asks for it) and logs
            // completion; null or false leave both untouched.
            if (it != null && it) {
                if (stopLoadingOnFinish) getLoading().value = false
                log("Sync concluído")

            }
        }

        // Returned before any stage has run; callers observe it for the result.
        return syncOutcome
    }


    /**
     * Looks up one local order by its API id; the LiveData gets null if the query fails.
     */
    fun getByApiID(apiID: Int): MutableLiveData<OrderModel> {
        val order = MutableLiveData<OrderModel>()
        orderRepository.getByApiID(apiID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                getByApiIdSuccess(order),
                {
                    order.value = null
                    it.message?.let { it1 -> Log.e("saveOrderApi", it1) }
                }
            )

        return order
    }

    /**
     * Same pattern keyed by the local row id; a failed query posts null.
     */
    fun getByID(orderID: Long): MutableLiveData<OrderModel> {
        val order = MutableLiveData<OrderModel>()
        orderRepository.getByID(orderID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                getByIdSuccess(order),
                {
                    order.value = null
                    it.message?.let { it1 -> Log.e("getByID", it1) }
                }
            )

        return order
    }

    /**
     * Writes the order to the DB; the success and error handlers built for this LiveData decide
     * which Boolean is posted.
     */
    fun saveOrderDB(orderModel: OrderModel): MutableLiveData<Boolean> {
        val order = MutableLiveData<Boolean>()
        orderRepository.saveOrderDB(orderModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                saveOrderDBSuccess(order),
                saveOrderDBError(order)
            )

        return order
    }

    /**
     * Sends the order to the API. When the app runs as lojasmultifiliais, the current zone is
     * loaded first and the save starts only after it reports.
     */
    fun saveOrderApi(orderModel: OrderModel, pedidoId: UUID? = null, anexos: ArrayList<String>? = null, activity: BaseActivity): MutableLiveData<Response.OrderInsert> {

        val result = MutableLiveData<Response.OrderInsert>()

        // AccountViewModel comes from the activity's ViewModelProvider, so this is the same
        // instance the rest of that activity uses.
        if (ZoneSettings.type == ZoneSettings.Type.lojasmultifiliais) {
            // The AccountViewModel is scoped to the activity.
            val viewModel = ViewModelProviders.of(activity, AccountViewModelFactory(getApplication())).get(
                AccountViewModel::class.java
            )

            //Pegando valores iniciais da zona atual
            viewModel.getCurrentZone().observe(activity, Observer<Boolean> {
                // Runs on every value getCurrentZone emits while the activity is started, so each
                // emission copies the account alert and starts another save into the same result;
                // the Boolean itself is ignored.
                setAlertMessage(viewModel.getAlertMessage())
                save(result, orderModel, pedidoId, anexos)
            })


        } else {
            // Other zone types save at once without touching the account.
            save(result, orderModel, pedidoId, anexos)
        }

        return result

    }

    /**
     * Maps the model to the update request, passing pedidoId and anexos through, and posts the API
     * answer, or null on error, into the caller's LiveData.
     */
    fun save(order: MutableLiveData<Response.OrderInsert>, orderModel: OrderModel, pedidoId: UUID? = null, anexos: ArrayList<String>? = null) {
        orderRepository.saveOrderApi(OrderMap.OrderModelToRequestOrderUpdate(orderModel, pedidoId = pedidoId, anexos = anexos))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                saveSuccess(order),
                {
                    order.value = null
                    it.message?.let { it1 -> Log.e("saveOrderApi", it1) }
                })

    }

    /**
     * Uploads one attachment under the order's UUID; errors post false.
     */
    fun syncAttachment(orderAttachmentModel: OrderAttachmentModel, pedidoId: UUID): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        orderRepository.saveOrderAttachmentApi(OrderMap.AttachmentModelToRequestOrderAttachment(orderAttachmentModel, pedidoId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                syncAttachmentSuccess(result),
                {
                    result.value = false
                    it.message?.let { it1 -> Log.e("syncAttachment", it1) }
                }
            )


        return result
    }

    /**
     * Saves the whole list in one repository call; errors post false.
     */
    fun saveOrderAttachmentDB(orders: ArrayList<OrderAttachmentModel>): MutableLiveData<Boolean> {
        val success = MutableLiveData<Boolean>()
        orderAttachmentRepository.saveOrderAttachmentDB(orders)

            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(saveOrderAttachmentDBSuccess(success), {
                success.value = false
                it.message?.let { it1 -> Log.e("saveOrderApi", it1) }
            })
        return success
    }

    /**
     * Reads all orders from the DB into orders. The loading flag is cleared only on the success
     * path, and on error orders keeps its previous value.
     */
    private fun loadData(startLoading: Boolean = true, stopLoadingOnFinish: Boolean = true) {
        if (startLoading) getLoading().value = true

        orderRepository.getListFromDB()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (stopLoadingOnFinish) getLoading().value = false

                // An empty result is published as emptyList with the no-data label rather than as
                // the raw empty list.
                if (response.isEmpty()) {
                    orders.value = emptyList(R.string.label_order_no_data)
                } else {
                    // sortedWith is stable, so sorting by the descending comparator and then the
                    // ascending one makes the ascending comparator the main order, with the
                    // descending one breaking its ties. For example, two orders equal under the
                    // ascending rule keep the order the descending rule gave them.
                    orders.value = response.sortedWith(orderDescendingComparator()).sortedWith(orderAscendingComparator())
                }

            }, { error ->
                ApiExceptionRequest(error, "loadData")
                // ApiExceptionRequest handles the error before it is logged under the loadData
                // tag.
                error.message?.let { Log.e("loadData", it) }
            })
    }

    /**
     * Reads an order's attachments and turns each row into a model with the application context.
     * If the repository returns null, the safe calls skip the subscription and the LiveData never
     * gets a value; errors post an empty list.
     */
    fun getAttachments(pedidoID: Long): MutableLiveData<List<IModel>> {
        val attachments = MutableLiveData<List<IModel>>()
        orderAttachmentRepository.getListFromDB(pedidoID)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({ response ->
                if (response.isEmpty()) {
                    attachments.value = emptyList()
                } else {
                    attachments.value = response.map {
                        it.toModel(context)
                    }
                }
            }, { error ->
                attachments.value = emptyList()
                error.message?.let { Log.e("getAttachments", it) }
            })
        return attachments
    }

    /**
     * Asks the API to repeat an order and posts the response's success flag, or false on error.
     */
    fun repeatOrder(apiID: Int): MutableLiveData<Boolean> {
        getLoading().value = true
        val success = MutableLiveData<Boolean>()

        orderRepository.repeatOrder(apiID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                success.value = response.success
                getLoading().value = false
            }, { error ->
                error.printStackTrace()
                ApiExceptionRequest(error, "repeatOrder")
                error.message?.let { Log.e("repeatOrder", it) }
                success.value = false
            })

        return success
    }

    /**
     * Wraps the detail request in a cold Observable: nothing is requested until someone
     * subscribes, and each subscription sends a new request.
     */
    fun getOrderDetailsApi(apiId: Int): Observable<OrderModel> {
        return Observable.create {
            orderRepository.getDetailByApi(apiId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({ response ->
                    it.onNext(response)
                    it.onComplete()
                }, { error ->
                    it.onError(error)
                    // The emitter is already terminated by onError, so in RxJava this onComplete
                    // has no effect.
                    it.onComplete()
                })
        }
    }

    /**
     * Refreshes one order from the API in four chained stages linked through orderDetailApi,
     * updateOrderAPI, saveOrderDB and listOrderItem. order, orderBD and orderApi start as empty
     * models that the stages fill in turn, and syncOutCome goes to every stage after the fetch, so
     * any of them can finish the sync.
     */
    fun syncOrderDetail(apiID: Int): LiveData<Boolean> {
        val tag = "SyncOrderDetail"
        val log: (String?) -> Unit = { msg -> if (msg != null) Log.d(tag, msg) }

        val order = OrderModel()
        val orderBD = OrderModel()
        val orderApi = OrderModel()
        val syncOutCome = MutableLiveData<Boolean>()

        val orderDetailApi = MutableLiveData<Boolean>()
        val updateOrderAPI = MutableLiveData<Boolean>()
        val saveOrderDB = MutableLiveData<Boolean>()
        val listOrderItem = MutableLiveData<Boolean>()
        // Boxed flag handed to the read-stored stage so its callbacks can change it; starts false.
        val countConsecutiveFail = Ref.BooleanRef().also { it.element = false }
        orderRepository.getDetailByApi(apiID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(syncOrderDetailFetched(order, log, orderDetailApi), {
                ApiExceptionRequest(it, "syncOrderDetail")
                log("orderRepository.getDetailByApi error: ${it.message}")
                // A failed fetch still posts false, so the next stage's observer fires anyway,
                // with false.
                orderDetailApi.value = false
            })
        orderDetailApi.observeForever(syncOrderDetailReadStored(this, order, orderBD, countConsecutiveFail, log, updateOrderAPI, syncOutCome))

        updateOrderAPI.observeForever(syncOrderDetailMergeAndSave(this, orderApi, orderBD, order, log, saveOrderDB, syncOutCome))

        saveOrderDB.observeForever(syncOrderDetailSaveItems(this, orderApi, log, listOrderItem, syncOutCome))

        listOrderItem.observeForever(syncOrderDetailDone(this, orderApi, log, syncOutCome))

        return syncOutCome
    }

    /**
     * Reads the stored items of one order; errors post null.
     */
    fun getItens(orderID: Long): MutableLiveData<List<OrderItemModel>> {
        val result = MutableLiveData<List<OrderItemModel>>()
        orderItemRepository.getListFromDB(orderID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(getItensSuccess(result), {
                result.value = null
                it.message?.let { it1 -> Log.e("getItens", it1) }
            })

        return result
    }

    /**
     * Finds the local order for an API id, then runs the getMessages and saveMessages stages,
     * reporting through success.
     */
    fun syncOrderMessage(orderApiID: Int): LiveData<Boolean> {
        val tag = "SyncOrderMessage"
        val log: (String?) -> Unit = { msg -> if (msg != null) Log.d(tag, msg) }
        val pedido = OrderModel()
        var mensagens = listOf<OrderMessageModel>()
        val success = MutableLiveData<Boolean>()

        val getMessages = MutableLiveData<Boolean>()
        val saveMessages = MutableLiveData<Boolean>()
        val syncMessages = MutableLiveData<Any>()


        // Both the found handler and the missing handler receive getMessages, the LiveData the
        // fetch stage observes.
        orderRepository.getByApiID(orderApiID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(syncOrderMessageOrderFound(pedido, log, getMessages), syncOrderMessageOrderMissing(log, getMessages))

        getMessages.observeForever(syncOrderMessageFetch(this, pedido, orderApiID, mensagens, log, saveMessages, success))

        saveMessages.observeForever(syncOrderMessageDone(this, mensagens, log, success, orderApiID))

        return success
    }

    /**
     * Reads the stored messages of one order; errors post null.
     */
    fun getMessages(orderID: Long): MutableLiveData<List<OrderMessageModel>> {
        val result = MutableLiveData<List<OrderMessageModel>>()
        orderMessageRepository.getListFromDB(orderID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(getMessagesSuccess(result), {
                result.value = null
                it.message?.let { it1 -> Log.e("getMessages", it1) }
            })

        return result
    }

    /**
     * Sends a new message text to the API for the order; on error ApiExceptionRequest runs and
     * false is posted.
     */
    fun saveMessageApi(orderApiID: Int, message: String): LiveData<Boolean> {
        val success = MutableLiveData<Boolean>()
        orderMessageRepository.saveMessageApi(orderApiID, message)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(saveMessageApiSuccess(success), {
                ApiExceptionRequest(it, "saveMessageApi")
                success.value = false
            })

        return success
    }

    /**
     * The body of a 2xx answer as a JSON object. Any other answer, or a body that is not a JSON
     * object, gives null rather than an exception.
     */
    private fun jsonBodyOrNull(response: retrofit2.Response<ResponseBody>): JSONObject? = try {
        if (response.isSuccessful) JSONObject(response.body()?.string()) else null
    } catch (e: Exception) {
        null
    }

    /**
     * Uses a Retrofit Call instead of an Observable. On Android, Retrofit runs these callbacks on
     * the main thread, which is what lets them set value directly.
     */
    fun getFormaPagamento(apiID: Int): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        orderRepository.getFormaPagamento(apiID).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                retorno.value = jsonBodyOrNull(response)
            }

            // Network or conversion failures post null just like a non-2xx answer, so observers of
            // the LiveData cannot tell them apart.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "getFormaPagamento")
                retorno.value = null
            }
        })

        return retorno
    }

    /**
     * Asks Pagseguro for the payment methods for the session and amount; production is handed to
     * the repository to pick the environment.
     */
    fun getFormaPagamentoPagseguro(sessionID: String, production: Boolean, amount: Double): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        orderRepository.getFormaPagamentoPagseguro(sessionID, production, amount).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                println("Britera: $response")
                retorno.value = jsonBodyOrNull(response)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "getFormaPagamentoPagseguro")
                retorno.value = null
            }
        })

        return retorno
    }


    /**
     * Mobypay payment methods for an order, with the same null rules as getFormaPagamento.
     */
    fun getFormaPagamentoMobypay(apiID: Int): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        orderRepository.getFormaPagamentoMobypay(apiID).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                retorno.value = jsonBodyOrNull(response)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "getFormaPagamentoMobypay")
                retorno.value = null
            }
        })

        return retorno
    }

    /**
     * Card-brand lookup for the card number within the session; the answer is JSON, or null.
     */
    fun getBandeiraCartaoPagseguro(sessionID: String, numeroCartao: String): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        orderRepository.getBandeiraCartaoPagseguro(sessionID, numeroCartao).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                retorno.value = jsonBodyOrNull(response)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "getBandeiraCartaoPagseguro")
                retorno.value = null
            }
        })

        return retorno
    }


    /**
     * Installment options for the amount and card; the inline body handling gives the same results
     * as jsonBodyOrNull.
     */
    fun getParcelamentoPagseguro(sessionID: String, production: Boolean, amount: Double, creditCardNumber: String, creditCardBrand: String): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        orderRepository.getParcelamentoPagseguro(sessionID, production, amount, creditCardNumber, creditCardBrand).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val body = response.body()?.string()
                    try {
                        retorno.value = JSONObject(body)
                    } catch (e: Exception) {
                        retorno.value = null
                    }
                } else {
                    retorno.value = null
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "getParcelamentoPagseguro")
                retorno.value = null
            }
        })

        return retorno
    }

    /**
     * Sends the chosen payment method; errors post null.
     */
    fun setFormaPagamento(objPagamento: JSONObject): LiveData<Response.FormaPagamento> {
        val retorno = MutableLiveData<Response.FormaPagamento>()

        orderRepository.setFormaPagamento(objPagamento)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(setFormaPagamentoSuccess(retorno), {
                ApiExceptionRequest(it, "setFormaPagamento")
                retorno.value = null
            })

        return retorno
    }

    /**
     * Sends the payment itself; errors post null after ApiExceptionRequest.
     */
    @Throws(JSONException::class)
    fun efetuarPagamento(objPagamento: JSONObject): LiveData<Response.Simple> {
        val retorno = MutableLiveData<Response.Simple>()

        orderRepository.efetuarPagamento(objPagamento)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(efetuarPagamentoSuccess(retorno), {
                ApiExceptionRequest(it, "efetuarPagamento")
                retorno.value = null
            })

        return retorno
    }

    /**
     * Mobypay variant of efetuarPagamento, answering with a SimplePT response.
     */
    @Throws(JSONException::class)
    fun efetuarPagamentoMobypay(objPagamento: JSONObject): LiveData<Response.SimplePT> {
        val retorno = MutableLiveData<Response.SimplePT>()

        orderRepository.efetuarPagamentoMobypay(objPagamento)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(efetuarPagamentoMobypaySuccess(retorno), {
                ApiExceptionRequest(it, "efetuarPagamentoMobypay")
                retorno.value = null
            })

        return retorno
    }

    /**
     * Saves payment data locally; the handlers built for saved decide the Boolean.
     */
    fun saveOrderDadosPagamentoDB(model: OrderDadosPagamentoModel): MutableLiveData<Boolean> {
        val saved = MutableLiveData<Boolean>()
        orderDadosPagamentoRepository.saveDB(model)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(saveOrderDadosPagamentoDBSuccess(saved), saveOrderDadosPagamentoDBError(saved))

        return saved
    }

    /**
     * Reads an order's stored payment data; errors post null.
     */
    fun getDadosPagamentoDB(orderID: Long): MutableLiveData<OrderDadosPagamentoModel> {
        val dadosPagamento = MutableLiveData<OrderDadosPagamentoModel>()
        orderDadosPagamentoRepository.getFromDB(orderID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(getDadosPagamentoDBSuccess(dadosPagamento), {
                dadosPagamento.value = null
                it.message?.let { it1 -> Log.e("getDadosPagamentoDB", it1) }
            })

        return dadosPagamento
    }

    /**
     * Builds the token request from the card fields and posts the parsed answer.
     */
    fun createCardTokenPagseguro(sessionID: String,
                                 amount: Double,
                                 cardNumber: String,
                                 cardBrand: String,
                                 cardExpirationMonth: String,
                                 cardExpirationYear: String): LiveData<JSONObject> {
        val retorno = MutableLiveData<JSONObject>()

        val cardToken = Request.CardTokenPagSeguro(sessionID,
            amount,
            cardNumber,
            cardBrand,
            cardExpirationMonth,
            cardExpirationYear
        )

        orderRepository.createCardTokenPagseguro(cardToken).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.isSuccessful) {
                    try {
                        // This endpoint answers in XML, so the text goes through XmlToJson before
                        // the JSON parse; a missing body is treated as empty text, and any
                        // conversion failure posts null.
                        val xml = response.body()?.string() ?: ""
                        val xmlToJson = XmlToJson.Builder(xml).build()
                        retorno.value = JSONObject(xmlToJson.toString())
                    } catch (e: Exception) {
                        retorno.value = null
                    }

                } else {
                    retorno.value = null
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "createCardTokenPagseguro")
                retorno.value = null
            }
        })

        return retorno
    }


    /**
     * Registers a fingerprint id built from the current time and posts that id only on a 2xx
     * answer; anything else posts null.
     */
    fun braspagFingerprintRegister(): LiveData<String> {
        val retorno = MutableLiveData<String>()

        val cal = Calendar.getInstance()

        // Fields are joined without zero padding, and Calendar.MONTH counts from 0. For example,
        // day 5, month index 2, year Y and time 9:07:03.045 give "5" + "2" + Y + "9" + "7" + "3" +
        // "45", so the id's length varies.
        val fingerprintID = cal.get(Calendar.DAY_OF_MONTH).toString() +
                cal.get(Calendar.MONTH).toString() +
                cal.get(Calendar.YEAR).toString() +
                cal.get(Calendar.HOUR_OF_DAY).toString() +
                cal.get(Calendar.MINUTE).toString() +
                cal.get(Calendar.SECOND).toString() +
                cal.get(Calendar.MILLISECOND).toString()

        orderRepository.braspagFingerprintRegister(fingerprintID).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.isSuccessful) {
                    retorno.value = fingerprintID
                } else {
                    retorno.value = null
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                ApiExceptionRequest(t, "braspagFingerprintRegister")
                retorno.value = null
            }

        })

        return retorno
    }


    /**
     * Requests a Pix code, stores the generation time, QR image and text line on the model, saves
     * it, and only then emits the response. Both subscriptions go into compositeDisposable, so
     * dispose() stops them. registrationId must be set: if it is null, the !! throws inside
     * create, which RxJava turns into onError.
     */
    fun generatePixPayment(orderModel: OrderModel): Observable<Response.PixRequestResponse> {
        return Observable.create { emitter ->
            val request = Request.PixCode(
                orderModel
            )

            compositeDisposable.add(
                orderRepository.requestPixCode(request, orderModel.registrationId!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ res ->
                        orderModel.qrGeneratedAt = DateUtil.dateNow()
                        orderModel.pixQRImage = res.qrCode
                        orderModel.pixQRString = res.linhaDigitavel
                        // The save must finish before onNext, so subscribers get the response only
                        // once the Pix data is stored.
                        compositeDisposable.add(orderRepository.saveOrderDB(orderModel)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe {
                                emitter.onNext(res)
                                emitter.onComplete()
                            })
                    }, { t ->
                        t.message?.let { it1 -> Log.e("requestPixCode", it1) }
                        emitter.onError(t)
                        emitter.onComplete()
                    })
            )
        }
    }

    /**
     * After this call, CompositeDisposable disposes anything added to it at once, so later Pix
     * subscriptions are cancelled as soon as they are made.
     */
    fun dispose() {
        compositeDisposable.dispose()
    }

    /**
     * Returns an error message when the billing address id is missing or not positive (optInt
     * gives 0 for a missing key); an empty string means valid.
     */
    fun validatePaymentBoleto(objPagamento: JSONObject): String {

        if (objPagamento.optInt("EnderecoCobrancaId") <= 0) {
            return stringUtil.format(R.string.error_require_field, R.string.label_billing_address)
        }

        return ""
    }


    /**
     * Checks the card fields in a fixed order and returns the message of the first failure, or an
     * empty string when all pass. Only "P" reads the bin data in objAuxValidacao, runs the Luhn
     * check and requires CPF, phone and birth date.
     */
    @Throws(JSONException::class)
    fun validatePaymentCreditCard(objPagamento: JSONObject, simpleClassName: String, objAuxValidacao: JSONObject? = null): String {
        // Defaults used by "M" and "B": 16-digit numbers and a CVV of at least 3 characters.
        var ccNumberLengths = arrayListOf(16)
        var cvvSize = 3 //Tamanho padrão de CVV
        var validateCvvSize = true
        // simpleClassName picks the rule set: "P" for the Pagseguro activity, "M" for Mobypay, "B"
        // for anything else.
        val tipo: String =
            if (simpleClassName == OrderPaymentOnlinePagseguroActivity::class.java.simpleName) {
                // Without a bin the default CVV size of 3 stays. The brand name, lower-cased,
                // decides the allowed lengths below; a missing bin or brand falls to else and
                // allows only 16 digits, and a 15-digit number passes only for amex.
                val binCvvSize = objAuxValidacao?.optJSONObject("bin")?.optInt("cvvSize")
                // A bin with cvvSize 0 skips the CVV length check
                if (binCvvSize == 0) {
                    validateCvvSize = false
                } else if (binCvvSize != null) {
                    cvvSize = binCvvSize
                }

                //Validações por tamanhos específicos dos bins do pagseguro
                ccNumberLengths = arrayListOf()

                //Montando a lista de tamanhos possíveis com o bin
                when (objAuxValidacao?.getJSONByDotString("bin.brand")?.optString("name")?.toLowerCase()) {
                    "visa", "hipercard" -> {
                        ccNumberLengths.add(13)
                        ccNumberLengths.add(16)
                        ccNumberLengths.add(19)
                    }
                    "amex" -> ccNumberLengths.add(15)
                    "diners" -> ccNumberLengths.add(14)
                    else -> ccNumberLengths.add(16)
                }

                "P"
            } else if (simpleClassName == OrderPaymentOnlineMobypayActivity::class.java.simpleName) {
                "M"
            } else {
                "B"
            }

        // optString returns an empty string for a missing key, so absent fields reach the
        // emptiness checks below.
        val bandeira = objPagamento.optString("CodigoBandeira")
        val numero = objPagamento.optString("NumeroCartao")
        val codSeguranca = objPagamento.optString("CodigoSeguranca")
        val nome = objPagamento.optString("NomeNoCartao")
        var parcelas = objPagamento.optString("NumeroParcelas")
        val validadeData = objPagamento.optString("DataExpiracao")
        // DataExpiracao holds month and year separated by "/". Text "A/B" gives month "A" and
        // year "B"; without a "/" the year is empty. Neither part is range-checked here.
        val validadeMes = validadeData.split("/")[0]
        val validadeAno = validadeData.split("/").getOrElse(1) { "" }
        val cpf = objPagamento.optString("CPFTitularCartao")
        val dataNascimento = objPagamento.optString("DataNascimentoTitularCartao")
        val telefone = objPagamento.optString("TelefoneTitularCartao")
        val enderecoCobrancaId = objPagamento.optInt("EnderecoCobrancaId")

            // The number is checked for presence, then for length against ccNumberLengths, then
            // with Luhn for "P" only.
            if (isNullOrEmptyJSONObject(numero)) {
                return stringUtil.format(R.string.error_require_field, R.string.hint_credit_card_number)
            }else if (!ccNumberLengths.any { it == numero.length }) {
                return stringUtil.getString(R.string.error_credit_card_lenght_invalid)
            }else if(tipo == "P" && !LuhnUtil.Check(numero)){
                return stringUtil.getString(R.string.error_credit_card_invalid)
            }

            if (isNullOrEmptyJSONObject(nome)) {
                return stringUtil.format(R.string.error_require_field, R.string.hint_credit_card_name)
            } else if (nome.split(" ").map{it.trim()}.filter{it.isNotEmpty()}.size <= 1) {
                return stringUtil.getString(R.string.error_credit_card_name_incomplete)
            }

            if (isNullOrEmptyJSONObject(codSeguranca)) {
                return stringUtil.format(R.string.error_require_field, R.string.hint_credit_card_cv)
            } else if (validateCvvSize && codSeguranca.length < cvvSize) {
                return stringUtil.getString(R.string.error_credit_card_cv_lenght_invalid)
            }


        // The month picker's placeholder text counts as no choice; the year check below does the
        // same.
        if (isNullOrEmptyJSONObject(validadeMes) || validadeMes == stringUtil.getString(R.string.hint_select)) {
            return stringUtil.format(R.string.error_require_field, R.string.hint_credit_card_month_validity)
        }

        if (isNullOrEmptyJSONObject(validadeAno) || validadeAno == stringUtil.getString(R.string.hint_select)) {
            return stringUtil.format(R.string.error_require_field, R.string.hint_credit_card_year_validity)
        }


        if (tipo == "P" && isNullOrEmptyJSONObject(cpf)) {
            return stringUtil.format(R.string.error_require_field, R.string.hint_cpf)
        }

        if (tipo == "P" && !Validator.isCPF(cpf)) {
            return stringUtil.format(R.string.error_invalid_field, R.string.hint_cpf)
        }

        if (tipo == "P" && isNullOrEmptyJSONObject(telefone)) {
            return stringUtil.format(R.string.error_require_field, R.string.hint_phone)
        }

        // Counts the length of stringUtil.onlyNumbers(telefone), and fewer than 10 fails; this
        // message comes from context rather than stringUtil.
        if (tipo == "P" && stringUtil.onlyNumbers(telefone).length < 10) {
            return context.getString(R.string.error_invalid_tel_number)
        }

        if (tipo == "P" && isNullOrEmptyJSONObject(dataNascimento)) {
            return stringUtil.format(R.string.error_require_field, R.string.hint_birth_date)
        }

        // "0" installments counts as not chosen, the same as empty.
        if (isNullOrEmptyJSONObject(parcelas) || parcelas == "0") {
            return stringUtil.getString(R.string.error_credit_card_numero_parcelas_required)
        }

        if (enderecoCobrancaId <= 0) {
            return stringUtil.format(R.string.error_require_field, R.string.label_billing_address)
        }

        return ""
    }



    /**
     * Treats empty text and the word null in any letter case as empty, so a value read as the text
     * null fails the required-field checks.
     */
    fun isNullOrEmptyJSONObject(string: String): Boolean{
        return string.isEmpty() || string == JSONObject.NULL || string.toLowerCase() == "null"
    }



}
