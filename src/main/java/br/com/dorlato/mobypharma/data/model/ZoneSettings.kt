/*
 * Process-wide mutable state; it is back to disabled and null on every restart.
 */
package br.com.dorlato.mobypharma.data.model

/** Zone mode of the tenant, set at run time. */
object ZoneSettings {
    var enabled = false
    var type: Type? = null

    enum class Type {
        lojasmultifiliais
    }
}
