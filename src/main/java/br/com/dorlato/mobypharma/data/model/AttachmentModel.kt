/*
 * Serializable, so attachments can be passed as Intent or Bundle extras.
 */
package br.com.dorlato.mobypharma.data.model

import java.io.File
import java.io.Serializable

/** Anything the attachment slider can show: a local image file. */
interface AttachmentModel : IModel, Serializable {
    var file: File?
}
