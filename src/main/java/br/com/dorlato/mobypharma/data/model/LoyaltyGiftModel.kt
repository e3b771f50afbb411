/*
 * Plain holder, not a Room entity; points reads 0 until set.
 */
package br.com.dorlato.mobypharma.data.model

/** A loyalty gift as the loyalty server sends it; points is its price. */
class LoyaltyGiftModel : IModel {
    var id: Int? = null
    var points: Int = 0
}
