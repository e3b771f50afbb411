/*
 * Every parameter has a default, so Kotlin gives each class a no-arg constructor and Gson leaves
 * absent keys at those defaults.
 */
package br.com.dorlato.mobypharma.data.remote.fidelimax

import br.com.dorlato.mobypharma.data.model.LoyaltyGiftModel

/**
 * Answers of the loyalty (Fidelimax) service.
 */
class Response {

    /** expiresIn: seconds the token stays valid. */
    data class Token(val token: String? = null, val expiresIn: Long = 0)

    /**
     * An absent key reads as 0, the same as a balance of zero.
     */
    data class Balance(val pointsValue: Int = 0)

    data class GiftList(val gifts: List<LoyaltyGiftModel>? = null)

    /** responseCode 100 = voucher issued; 103 / 106 = not enough points. */
    data class Voucher(val responseCode: Int = 0, var errorMsg: String? = null, val voucher: String? = null)

    data class Point(val points: Int = 0)

    data class PointsList(val points: List<Point>? = null)
}
