/*
 * Same shape as StoreContactModel: one caller-set id column, no autoGenerate.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Store contact phone table; nothing reads more than its key. */
@Entity(tableName = "store_contact_phone")
class StoreContactPhoneModel : IModel {
    @PrimaryKey
    var id: Int = 0
}
