/*
 * Card-number check by the Luhn digit sum.
 */
package br.com.dorlato.mobypharma.core.utils

object LuhnUtil {

    /** Luhn (mod 10) check of a card number made of digits only. */
    fun Check(number: String): Boolean {
        if (number.isEmpty() || number.any { it !in '0'..'9' }) return false
        var sum = 0
        number.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            // Every second digit from the right is doubled, minus 9 when past 9: for 59, 9 + (5·2
            // − 9) = 10, so it is valid.
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
