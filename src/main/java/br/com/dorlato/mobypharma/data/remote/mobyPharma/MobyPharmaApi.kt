package br.com.dorlato.mobypharma.data.remote.mobyPharma

import br.com.dorlato.mobypharma.data.model.HeadquarterModel
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's own API, under BuildConfig.API_URL. Every call carries `Authorization: Bearer <token>`
 * once signed in; a refused session answers HTTP 401. Errors of other kinds answer 4xx/5xx with a
 * Response.Simple body {"success": false, "message": "..."}.
 */
interface MobyPharmaApi {

    /** POST conta/login — body {email, password} — answer Response.Login {success, errorCode, message, accessToken, refreshToken}; a wrong password is refused (HTTP 4xx) with {success false, message}. */
    @POST("conta/login")
    fun login(@Body body: Request.Login): Observable<Response.Login>

    /** POST conta/login-facebook — body {token, email, criarConta, aceiteTermo} — answer Response.Login; an account not linked answers HTTP 200, success false, errorCode 158 (or 171). */
    @POST("conta/login-facebook")
    fun facebookLogin(@Body body: Request.FacebookLogin): Observable<Response.Login>

    /** GET conta — answer Response.UserDetails {success, message, userId, name, email, phone, cpf, birthday "yyyy-MM-dd", gender}. */
    @GET("conta")
    fun getDetalhes(): Observable<Response.UserDetails>

    /** PUT conta — body Request.User {name, email, phone, cpf, gender, birthday "yyyy-MM-dd", picture Base64 or absent} — answer Response.Simple. */
    @PUT("conta")
    fun update(@Body body: Request.User): Observable<Response.Simple>

    /** POST conta/remover — body {password} ("" for a Facebook account) — answer Response.Simple; a wrong password is refused (HTTP 4xx) with {success false, message}. */
    @POST("conta/remover")
    fun removeAccount(@Body body: Request.RemoveAccount): Observable<Response.Simple>

    /** GET zonas/atual?zonaId=N (no query when none chosen) — answer Response.Zone {success, message, zoneId}. */
    @GET("zonas/atual")
    fun getCurrentZone(@Query("zonaId") zoneId: Int?): Observable<Response.Zone>

    /** GET configuracoes — answer Response.Settings {success, privacyTermHTML, privacyTermLgpdHTML}. */
    @GET("configuracoes")
    fun getSettings(): Observable<Response.Settings>

    /** GET configuracoes/{key} — answer Response.TenantSettingsForKey {success, value (a text, often JSON), errors}; keys used: "Lockers", "LoyaltySettings" (value {"login","password"}), "MobyPayProvedorPagamento". */
    @GET("configuracoes/{key}")
    fun getTenantSettingsForKey(@Path("key") key: String): Observable<Response.TenantSettingsForKey>

    /** GET unidades — answer a JSON array of HeadquarterModel {id, nome, endereco, telefone}. */
    @GET("unidades")
    fun getUnidades(): Observable<List<HeadquarterModel>>

    /** GET pedidos — answer a JSON array of Response.OrderObject (the user's orders). */
    @GET("pedidos")
    fun getOrders(): Observable<List<Response.OrderObject>>

    /** POST pedidos — body Request.OrderInsert {pedidoId (UUID text), tituloPedido, enderecoId, filialId, observacoesAdicionais, anexos [text]} — answer Response.OrderInsert {success, message, errors, pedidoId}. */
    @POST("pedidos")
    fun saveOrder(@Body body: Request.OrderInsert): Observable<Response.OrderInsert>

    /** POST pedidos/anexos — body Request.OrderAttachment {pedidoId (UUID text), filename, conteudoArquivo (text or Base64), orderAttachmentType 1|2} — answer Response.Simple. */
    @POST("pedidos/anexos")
    fun saveOrderAttachment(@Body body: Request.OrderAttachment): Observable<Response.Simple>

    /** GET pedidos/{apiID} — answer Response.OrderDetail (with itens [Response.OrderItem] and paymentInfo {additionalInfo}). */
    @GET("pedidos/{apiID}")
    fun getOrderDetail(@Path("apiID") apiID: Int): Observable<Response.OrderDetail>

    /** POST pedidos/{apiID}/repetir — no body — answer Response.Simple. */
    @POST("pedidos/{apiID}/repetir")
    fun repeatOrder(@Path("apiID") apiID: Int): Observable<Response.Simple>

    /** GET pedidos/{apiID}/mensagens — answer a JSON array of Response.OrderMessage {id, canalId, dataCriacao, mensagem, statusMensagemId}. */
    @GET("pedidos/{apiID}/mensagens")
    fun getMessages(@Path("apiID") apiID: Int): Observable<List<Response.OrderMessage>>

    /** POST pedidos/{apiID}/mensagens — body {mensagem} — answer Response.Simple. */
    @POST("pedidos/{apiID}/mensagens")
    fun saveMessage(@Path("apiID") apiID: Int, @Body body: Request.OrderMessage): Observable<Response.Simple>

    /** GET pedidos/{apiID}/formas-pagamento — answer JSON {"FormasDePagamento": {"Retirada"|"Entrega": {"PagarAgora": {key: {"Ativo": true, ...}}, "PagarRetirada": {"dinheiro"|"maquininha"|"cheque"|...: {"Ativo": true, "Bandeiras": [{"Bandeira": "Visa"}]}}}}} (or the same without the outer key). */
    @GET("pedidos/{apiID}/formas-pagamento")
    fun getFormaPagamento(@Path("apiID") apiID: Int): Call<ResponseBody>

    /** GET pedidos/{apiID}/formas-pagamento/mobypay — answer JSON {"FormaDePagamento": {"cartoes": {...}, "pix": {"Ativo": true}}}. */
    @GET("pedidos/{apiID}/formas-pagamento/mobypay")
    fun getFormaPagamentoMobypay(@Path("apiID") apiID: Int): Call<ResponseBody>

    /** GET pedidos/{apiID}/pagseguro/sessao — answer Response.PagSeguroSessionID {sessionID, numeroParcelas, production, urlService, urlJavaScript}. */
    @GET("pedidos/{apiID}/pagseguro/sessao")
    fun getPagSeguroSessionID(@Path("apiID") apiID: Int): Observable<Response.PagSeguroSessionID>

    /** POST pagamentos/forma — body the payment JSON {PedidoID, EnderecoCobrancaId, CanalId, FormaDePagamento {Codigo, Forma, Bandeira, TrocoPara, QuantidadeCheque}} — answer Response.FormaPagamento {success, message, errors, boletoResult {barCodeNumber, boletoUrl}}. */
    @POST("pagamentos/forma")
    fun setFormaPagamento(@Body body: RequestBody): Observable<Response.FormaPagamento>

    /** POST pagamentos — body the card payment JSON (Braspag / PagSeguro) — answer Response.Simple. */
    @POST("pagamentos")
    fun efetuarPagamento(@Body body: RequestBody): Observable<Response.Simple>

    /** POST pagamentos/mobypay — body the card payment JSON — answer Response.SimplePT {sucesso, mensagem, erros}. */
    @POST("pagamentos/mobypay")
    fun efetuarPagamentoMobypay(@Body body: RequestBody): Observable<Response.SimplePT>

    /** POST pagamentos/pix/{registrationId} — body Request.PixCode {pedidoId, valor} — answer Response.PixRequestResponse {qrCode (Base64 PNG, may start "data:image/png;base64,"), linhaDigitavel}. */
    @POST("pagamentos/pix/{registrationId}")
    fun requestPixCode(@Path("registrationId") registrationId: String, @Body body: Request.PixCode): Observable<Response.PixRequestResponse>
}
