/*
 * Wraps a Context to read string resources and to strip text down to its digits.
 */
package br.com.dorlato.mobypharma.core.utils

import android.content.Context

class StringUtil(private val context: Context) {

    fun getString(res: Int): String = context.getString(res)

    /** The string res with the string resArg as its %1$s. */
    fun format(res: Int, resArg: Int): String = context.getString(res, context.getString(resArg))

    /**
     * A masked CPF with dots and dash gives just its 11 digits.
     */
    fun onlyNumbers(s: String): String = s.filter { it in '0'..'9' }
}
