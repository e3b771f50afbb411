/*
 * Applies the loading state of OrderDetailActivity to its views.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.view.ui_custom.StandartSwipeRefreshLayout

/**
 * Shows the loading mask while the order loads; when it ends, the swipe refresh stops and the
 * content and buttons show.
 */
internal class OrderDetailLoadingObserver(private val activity: OrderDetailActivity) : Observer<Boolean> {
    override fun onChanged(loading: Boolean?) {
        val viewLoading = activity.findViewById<View>(R.id.viewLoading)
        // Null counts as not loading.
        val visibility = if (loading == true) View.VISIBLE else View.GONE
        viewLoading.findViewById<View>(R.id.viewLoading_mask).visibility = visibility
        viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility = visibility

        // Content and buttons are shown when loading ends but are never hidden here, so a later
        // reload keeps them visible under the mask.
        if (loading != true) {
            activity.findViewById<StandartSwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            activity.findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
            activity.findViewById<LinearLayout>(R.id.layoutButtons).visibility = View.VISIBLE
        }
    }
}
