/*
 * Fills one navigation row from a NavItemModel. Each bind sets the label, icon, subtitle and
 * action-area visibility, so a recycled row shows nothing left over from its previous item.
 */
package br.com.dorlato.app.view.adapter.holder

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.app.view.adapter.NavItemAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.NavItemModel

class NavItemHolder(viewItem: View, var onClickItem: NavItemAdapter.OnClickItem?) : RecyclerView.ViewHolder(viewItem) {

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    var text = viewItem.findViewById<TextView>(R.id.label)
    var subtitle = viewItem.findViewById<TextView>(R.id.labelSubtitle)
    var img = viewItem.findViewById<ImageView>(R.id.img)
    var layoutBtnAction = viewItem.findViewById<RelativeLayout>(R.id.layoutBtnAction)

    fun bindView(model: NavItemModel, forceShowBtnAction : Boolean? = false, forceHideIcon : Boolean? = false) {

        text.text = model.text
        model.imgResId?.let {
            img.setImageResource(it)
        } ?: img.setImageDrawable(null)

        if(forceHideIcon == true){
            img.visibility = View.GONE
        }else{
            img.visibility = View.VISIBLE
        }

        // A model with a target activity for result always shows the action area; the force flag
        // only adds the action area to rows that lack one.
        if(model.targetActivityForResult != null || forceShowBtnAction == true){
            layoutBtnAction.visibility = View.VISIBLE
        }else{
            layoutBtnAction.visibility = View.GONE
        }

        if(!model.subtitle.isNullOrEmpty()) {
            subtitle.visibility = View.VISIBLE
            subtitle.text = model.subtitle
        } else {
            subtitle.visibility = View.GONE
        }

        onClickItem?.also {
            // The listener captures this bind's model, so a recycled row reports its current item.
            itemView.setOnClickListener{
                onClickItem?.onClick(model)
            }
        }
    }

}
