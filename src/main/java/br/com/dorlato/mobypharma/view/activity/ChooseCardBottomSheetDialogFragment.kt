/*
 * Bottom sheet listing card brands from the JSONArray given to the constructor; tapping a row
 * passes that row's JSON object and index to onClickItem.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import br.com.dorlato.mobypharma.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the card brands ("Bandeira" of each item); a tap reports the brand and its position.
 */
class ChooseCardBottomSheetDialogFragment(private val bandeiras: JSONArray = JSONArray()) : BottomSheetDialogFragment() {

    /**
     * Set by the host before a tap; while it is null, taps do nothing.
     */
    var onClickItem: ((JSONObject, Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_choose_card, container, false)
        // optString gives "" for an item without "Bandeira", so such a row shows blank but keeps
        // its place.
        val names = (0 until bandeiras.length()).map { bandeiras.getJSONObject(it).optString("Bandeira") }
        val list = view.findViewById<ListView>(R.id.listBandeiras)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
        // position indexes bandeiras directly, since names was built from it in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            onClickItem?.invoke(bandeiras.getJSONObject(position), position)
        }
        return view
    }

    companion object {
        const val TAG = "ChooseCardBottomSheetDialogFragment"
    }
}
