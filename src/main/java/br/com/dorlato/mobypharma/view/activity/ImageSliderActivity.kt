/*
 * Builds the pager once in onCreate from the intent's extras; the list is read as a Serializable,
 * so callers must put an ArrayList of AttachmentModel.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import br.com.dorlato.app.view.adapter.AttachmentSliderAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.AttachmentModel

/**
 * Shows the attachments of EXTRA_ARRAY_LIST_SLIDER one per page, starting at
 * EXTRA_INITIAL_POSITION.
 */
class ImageSliderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)

        // The cast is unchecked, and a missing extra makes it fail, so the screen cannot open
        // without the list.
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra(EXTRA_ARRAY_LIST_SLIDER) as ArrayList<AttachmentModel>
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = AttachmentSliderAdapter(list, null)
        // Without the extra, the pager starts on the first attachment.
        viewPager.currentItem = intent.getIntExtra(EXTRA_INITIAL_POSITION, 0)
    }

    companion object {
        const val EXTRA_ARRAY_LIST_SLIDER = "EXTRA_ARRAY_LIST_SLIDER"
        const val EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION"
    }
}
