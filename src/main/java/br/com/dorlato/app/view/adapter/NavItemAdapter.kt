/*
 * Lists navigation rows in a RecyclerView. swap replaces the backing list and redraws every row,
 * and each bind passes the two force flags to NavItemHolder. The click callback is copied into
 * each holder when the holder is created, so setOnClickItem should be called before rows are first
 * created; holders made earlier keep the callback they were given.
 */
package br.com.dorlato.app.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.app.view.adapter.holder.NavItemHolder
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.NavItemModel

class NavItemAdapter(
    var forceShowBtnAction : Boolean? = false,
    var forceHideIcon : Boolean? = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnClickItem {
        fun onClick(model: NavItemModel)
    }

    private var models: List<NavItemModel> = ArrayList()
    private var onClickItem: OnClickItem? = null

    fun setOnClickItem(onClickItem: OnClickItem) {
        this.onClickItem = onClickItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_nav_item, parent, false)
        return NavItemHolder(
            itemView,
            onClickItem = onClickItem
        )
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the model's hash, so equal models share an id.
        return models[position].hashCode().toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = models[position]
        (holder as NavItemHolder).bindView(model, forceShowBtnAction, forceHideIcon)
    }

    fun swap(models: List<NavItemModel>){
        // Keeps the caller's list itself rather than a copy.
        this.models = models
        notifyDataSetChanged()
    }

}
