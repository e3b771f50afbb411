/*
 * Plain holder, not a Room entity; id is null until set.
 */
package br.com.dorlato.mobypharma.data.model

/** A store unit as the server sends it. */
class HeadquarterModel : IModel {
    var id: Int? = null
}
