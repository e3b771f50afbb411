/*
 * Adds nothing to SwipeRefreshLayout and offers only the two-argument constructor used when
 * inflating from XML.
 */
package br.com.dorlato.mobypharma.view.ui_custom

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The app's pull-to-refresh layout.
 */
class StandartSwipeRefreshLayout : SwipeRefreshLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
