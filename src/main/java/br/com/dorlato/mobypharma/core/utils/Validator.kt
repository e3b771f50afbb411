/*
 * Validates CPF numbers by their two check digits.
 */
package br.com.dorlato.mobypharma.core.utils

object Validator {

    /** CPF with or without mask: 11 digits, not all equal, both check digits right. */
    fun isCPF(cpf: String): Boolean {
        val digits = cpf.filter { it in '0'..'9' }.map { it - '0' }
        if (digits.size != 11 || digits.all { it == digits[0] }) return false
        for (n in 9..10) {
            var sum = 0
            for (i in 0 until n) sum += digits[i] * (n + 1 - i)
            // Weights run from n+1 down to 2, and a remainder of 10 becomes 0: a sum of 295 gives
            // 2950 % 11 = 2, so the check digit is 2.
            val check = (sum * 10 % 11) % 10
            if (check != digits[n]) return false
        }
        return true
    }
}
