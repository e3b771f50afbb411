/*
 * Shows an order's items in a RecyclerView. swap replaces the whole list and redraws every row.
 * Each bind casts its row to OrderItemModel, so the list must hold only those. The price is
 * formatted with the DecimalFormat pattern from format_price and then put into the
 * label_order_price text.
 */
package br.com.dorlato.app.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import java.text.DecimalFormat

/**
 * The order's items: description, quantity and total price.
 */
class OrderItemAdapter(private val activity: Activity) : RecyclerView.Adapter<OrderItemAdapter.Holder>() {

    /**
     * Starts empty, so getItemCount is zero until the first swap.
     */
    private var models: List<IModel> = ArrayList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val descricao: TextView = view.findViewById(R.id.textDescricao)
        val quantidade: TextView = view.findViewById(R.id.textQuantidade)
        val precoTotal: TextView = view.findViewById(R.id.textPrecoTotal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_item, parent, false))
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = models[position] as OrderItemModel
        holder.descricao.text = item.descricao
        // Passing text rather than a number keeps setText from reading the quantity as a string
        // resource id.
        holder.quantidade.text = item.quantidade.toString()
        holder.precoTotal.text = activity.getString(
            R.string.label_order_price,
            DecimalFormat(activity.getString(R.string.format_price)).format(item.precoTotal)
        )
    }

    fun swap(list: List<IModel>) {
        models = list
        notifyDataSetChanged()
    }
}
