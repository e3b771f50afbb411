/*
 * Gson writes these as JSON bodies; a null giftId is left out.
 */
package br.com.dorlato.mobypharma.data.remote.fidelimax

/**
 * Bodies sent to the loyalty (Fidelimax) service.
 */
class Request {

    data class Token(val login: String, val password: String)

    data class Buy(val giftId: Int?)
}
