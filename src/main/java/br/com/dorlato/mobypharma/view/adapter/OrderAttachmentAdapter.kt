/*
 * Shows the order's attachments in a RecyclerView. swap replaces the list and redraws every row.
 * Each bind decodes the attachment file into a thumbnail, records on the model whether that
 * failed, and forwards row clicks to the listener set with setOnClickItem.
 */
package br.com.dorlato.mobypharma.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.ImageRotatorUtil
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel

/**
 * The order's attachments: a thumbnail of the file and its description. An attachment whose
 * image fails to load is marked with loadImgError. readOnly: the list only shows the attachments
 * (the order detail passes true; nothing here edits them).
 */
class OrderAttachmentAdapter(private val context: Context, readOnly: Boolean) :
    RecyclerView.Adapter<OrderAttachmentAdapter.Holder>() {

    interface OnClickItem {
        fun onClick(model: OrderAttachmentModel)
    }

    /**
     * The list is held as IModel, yet onBindViewHolder casts each element to OrderAttachmentModel,
     * so every element passed to swap must be one.
     */
    private var models: List<IModel> = ArrayList()
    private var onClickItem: OnClickItem? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgAttachment)
        val description: TextView = view.findViewById(R.id.textAttachmentDescription)
    }

    fun setOnClickItem(onClickItem: OnClickItem) {
        this.onClickItem = onClickItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_order_attachment, parent, false))
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = models[position] as OrderAttachmentModel
        holder.description.text = model.description
        // A null file and any decoding exception both give a null bitmap.
        val bitmap = try {
            model.file?.let { ImageRotatorUtil.handleBitmapDownsamplingAndRotation(it) }
        } catch (e: Exception) {
            null
        }
        // The flag is recomputed on every bind, so it reflects the last time the row was shown.
        model.loadImgError = bitmap == null
        // A null bitmap clears the image, so a recycled row never keeps another attachment's
        // thumbnail.
        holder.image.setImageBitmap(bitmap)
        holder.itemView.setOnClickListener {
            // Without a listener the click is ignored.
            onClickItem?.onClick(model)
        }
    }

    fun swap(list: List<IModel>) {
        models = list
        notifyDataSetChanged()
    }
}
