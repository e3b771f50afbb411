/*
 * Room entity for order attachments that also feeds the attachment slider through AttachmentModel.
 * file needs a File type converter to be stored, which Converters provides, while description and
 * loadImgError live only in memory and reset on each load. toModel fills description in place and
 * returns the same object, so it can be chained inside a map over a list.
 */
package br.com.dorlato.mobypharma.data.model

import android.content.Context
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import java.io.File

/**
 * A file (or, for the barcode type, a text in conteudoArquivo) sent with an order. Deleting the
 * order deletes its attachments.
 */
@Entity(tableName = "order_attachment",
    foreignKeys = [ForeignKey(entity = OrderModel::class, parentColumns = ["id"], childColumns = ["orderID"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["orderID"])])
class OrderAttachmentModel : AttachmentModel {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var orderID: Long? = null
    var orderAttachmentType: Int? = null
    var conteudoArquivo: String? = null
    override var file: File? = null

    @Ignore
    var description: String? = null

    @Ignore
    var loadImgError: Boolean = false

    /** Fills description with the label of the attachment type and returns this model. */
    fun toModel(context: Context): OrderAttachmentModel {
        // Any type other than barcode, null included, gets the image label.
        description = when (orderAttachmentType) {
            EnumOrderUtil.OrderAttachmentType.barcode.orderAttachmentType ->
                context.getString(R.string.label_attachment_type_barcode)
            else -> context.getString(R.string.label_attachment_type_image)
        }
        return this
    }
}
