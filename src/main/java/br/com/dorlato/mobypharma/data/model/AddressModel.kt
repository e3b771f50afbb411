/*
 * Room entity with a non-generated key, so callers set each row's id.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Address table; nothing reads more than its key. */
@Entity(tableName = "address")
class AddressModel : IModel {
    @PrimaryKey
    var id: Int = 0
}
