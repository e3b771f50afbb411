/*
 * Gathers the order operations: local reads and writes of orders and their items through Room
 * DAOs, the app API for orders and payments, and the PagSeguro and Braspag clients for card data.
 * Local reads wrap the DAO in fromCallable, so they run when subscribed and a missing row ends in
 * an error. API calls return either Retrofit Observables or raw Calls that the caller must run and
 * parse. Orders carry both a local id and an API id; getByApiID and refreshFromApi join the two.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.ApiClient
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call

class OrderRepository(context: Context) {

    private val context = context.applicationContext
    private val orderDao = AppDb.getInstance(context).orderDao()
    /**
     * Both DAOs come from the same AppDb instance, so withItens reads items from the database that
     * holds the order.
     */
    private val orderItemDao = AppDb.getInstance(context).orderItemDao()

    fun getListFromDB(): Observable<List<OrderModel>> = Observable.fromCallable { orderDao.getAll() }

    /** Orders created here and not yet sent (flagSync false). */
    fun getListFromDBToSyncInAPI(): Observable<List<OrderModel>> = Observable.fromCallable { orderDao.getPendingSync() }

    /** The stored order with its items; an order not stored ends in an error. */
    fun getByApiID(apiID: Int): Observable<OrderModel> = Observable.fromCallable { withItens(orderDao.getByApiID(apiID)!!) }

    /**
     * Looks the order up by its local row id; a missing row ends in an error in the same way.
     */
    fun getByID(id: Long): Observable<OrderModel> = Observable.fromCallable { withItens(orderDao.getByID(id)!!) }

    private fun withItens(order: OrderModel): OrderModel {
        // Replaces whatever itens the order held with the item rows stored under its local id.
        order.itens = ArrayList<IModel>(orderItemDao.getByOrderID(order.id))
        return order
    }

    /** Updates a stored order, or inserts a new one and sets its id; emits the id. */
    fun saveOrderDB(order: OrderModel): Observable<Long> = Observable.fromCallable {
        // The row id from insert is written back to the model, so callers can use order.id right
        // after the emission.
        order.id = orderDao.insert(order)
        order.id
    }

    /** The user's orders from the API, each merged into its stored row (by api id) and saved. */
    fun refreshFromApi(): Observable<List<OrderModel>> = ApiClient.api(context).getOrders().map { list ->
        list.map { data ->
            val order = OrderMap.ResponseOrderObjectToOrderModel(data, data.pedidoId?.let { orderDao.getByApiID(it) })
            // getByApiID is consulted only when pedidoId is non-null, otherwise the mapper gets
            // null. The row id from insert is set on each order before the list is emitted, and
            // this database work runs inside map on the thread that delivers the API response.
            order.id = orderDao.insert(order)
            order
        }
    }

    /**
     * Nothing is written locally here; storing the returned order data is left to the caller.
     */
    fun saveOrderApi(request: Request.OrderInsert): Observable<Response.OrderInsert> = ApiClient.api(context).saveOrder(request)

    fun saveOrderAttachmentApi(request: Request.OrderAttachment): Observable<Response.Simple> = ApiClient.api(context).saveOrderAttachment(request)

    /**
     * apiID here and in the calls below is the server's order id, not the local row id.
     */
    fun repeatOrder(apiID: Int): Observable<Response.Simple> = ApiClient.api(context).repeatOrder(apiID)

    /** The order detail from the API as a new (unsaved) OrderModel with its items. */
    fun getDetailByApi(apiID: Int): Observable<OrderModel> =
        ApiClient.api(context).getOrderDetail(apiID).map { OrderMap.ResponseOrderDetailToOrderModel(it) }

    /**
     * Returns an unexecuted Retrofit Call with the raw body, so the caller must enqueue or execute
     * it and parse the response, as with the other Call methods below.
     */
    fun getFormaPagamento(apiID: Int): Call<ResponseBody> = ApiClient.api(context).getFormaPagamento(apiID)

    fun getFormaPagamentoMobypay(apiID: Int): Call<ResponseBody> = ApiClient.api(context).getFormaPagamentoMobypay(apiID)

    fun getPagSeguroSessionID(apiID: Int): Observable<Response.PagSeguroSessionID> = ApiClient.api(context).getPagSeguroSessionID(apiID)

    /**
     * Amount goes before production in this call, unlike this method's own parameter order.
     */
    fun getFormaPagamentoPagseguro(sessionID: String, production: Boolean, amount: Double): Call<ResponseBody> =
        ApiClient.pagSeguro().getPaymentMethods(sessionID, amount, production)

    /**
     * Sends the session and the card number to the PagSeguro client; the raw body is returned
     * unparsed.
     */
    fun getBandeiraCartaoPagseguro(sessionID: String, numeroCartao: String): Call<ResponseBody> =
        ApiClient.pagSeguro().getBin(sessionID, numeroCartao)

    fun getParcelamentoPagseguro(sessionID: String, production: Boolean, amount: Double, creditCardNumber: String, creditCardBrand: String): Call<ResponseBody> =
        ApiClient.pagSeguro().getInstallments(sessionID, production, amount, creditCardNumber, creditCardBrand)

    /**
     * Unpacks the request's fields into separate arguments, with the amount sent alongside the
     * card data.
     */
    fun createCardTokenPagseguro(request: Request.CardTokenPagSeguro): Call<ResponseBody> =
        ApiClient.pagSeguro().createCardToken(request.sessionID, request.amount, request.cardNumber, request.cardBrand,
            request.cardExpirationMonth, request.cardExpirationYear)

    /**
     * Uses the Braspag client, not the app API, so no context is involved.
     */
    fun braspagFingerprintRegister(fingerprintID: String): Call<ResponseBody> = ApiClient.braspag().registerFingerprint(fingerprintID)

    /**
     * The JSONObject is sent as it is through json(), and the reply is parsed as
     * Response.FormaPagamento.
     */
    fun setFormaPagamento(objPagamento: JSONObject): Observable<Response.FormaPagamento> = ApiClient.api(context).setFormaPagamento(json(objPagamento))

    fun efetuarPagamento(objPagamento: JSONObject): Observable<Response.Simple> = ApiClient.api(context).efetuarPagamento(json(objPagamento))

    /**
     * Sends the same kind of body as efetuarPagamento, but to the MobyPay endpoint, and the reply
     * is parsed as Response.SimplePT.
     */
    fun efetuarPagamentoMobypay(objPagamento: JSONObject): Observable<Response.SimplePT> = ApiClient.api(context).efetuarPagamentoMobypay(json(objPagamento))

    /**
     * registrationId goes first to the API call, ahead of the request body.
     */
    fun requestPixCode(request: Request.PixCode, registrationId: String): Observable<Response.PixRequestResponse> =
        ApiClient.api(context).requestPixCode(registrationId, request)

    /**
     * Serializes with JSONObject.toString(); because the media type names no charset, OkHttp
     * encodes the string as UTF-8.
     */
    private fun json(obj: JSONObject): RequestBody = obj.toString().toRequestBody("application/json".toMediaType())
}
