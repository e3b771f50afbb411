/*
 * Tests two view adapters on their own. One NavItemAdapter holder is created once and rebound to
 * two positions, so every bind must reset the title, subtitle, action button and icon from the
 * model and the adapter's force flags. AttachmentSliderAdapter pages are added to a ViewPager,
 * polled until their image has loaded, clicked and then destroyed. Each test stores the adapter's
 * click callback in a local so it can check which model was reported.
 */
package br.com.dorlato.mobypharma.data

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import br.com.dorlato.app.view.adapter.AttachmentSliderAdapter
import br.com.dorlato.app.view.adapter.NavItemAdapter
import br.com.dorlato.app.view.adapter.holder.NavItemHolder
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.AttachmentModel
import br.com.dorlato.mobypharma.data.model.NavItemModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import java.io.File
import org.junit.Assert.*
import org.junit.Test

class AdaptersTest : AppTest() {

    @Test
    fun navItemRowsBindTheirModelOnEveryBind() {
        val clicked = ArrayList<NavItemModel>()
        val adapter = NavItemAdapter()
        adapter.setOnClickItem(object : NavItemAdapter.OnClickItem {
            override fun onClick(model: NavItemModel) { clicked.add(model) }
        })
        // The first model has an icon, a target class and a non-empty subtitle, so all its
        // optional views show. The second has none of these, so the same holder must hide them
        // when it is rebound.
        val withTarget = NavItemModel("Conta", R.drawable.ic_status_done, Any::class.java, subtitle = "Remover")
        val plain = NavItemModel("Termos", subtitle = "")
        adapter.swap(listOf(withTarget, plain))
        // A single holder serves both positions, so any visibility left over from position 0 would
        // surface in the later binds if the adapter did not reset it.
        val row = adapter.onCreateViewHolder(FrameLayout(app), 0) as NavItemHolder
        // Returns the title, subtitle visibility, action layout visibility and icon visibility, in
        // that order, so a whole bind is compared in one list.
        fun bind(i: Int) = adapter.onBindViewHolder(row, i).let {
            listOf(row.text.text.toString(), row.subtitle.visibility, row.layoutBtnAction.visibility, row.img.visibility)
        }
        assertEquals(listOf("Conta", View.VISIBLE, View.VISIBLE, View.VISIBLE), bind(0))
        assertEquals("Remover", row.subtitle.text.toString())
        adapter.forceHideIcon = true
        assertEquals(listOf("Termos", View.GONE, View.GONE, View.GONE), bind(1))
        // forceShowBtnAction overrides the model: the plain row has no target, yet index 2 (the
        // action layout) turns VISIBLE.
        adapter.forceShowBtnAction = true
        assertEquals(View.VISIBLE, bind(1)[2])
        // The click reports the model last bound to the holder, which is the plain one and not the
        // first.
        row.itemView.performClick()
        assertEquals(listOf(plain), clicked)
    }

    @Test
    fun sliderPagesLoadTheirImageAndReportClicks() {
        val png = File(app.filesDir, "a.png")
        // Writes a real 4x4 PNG so the loader has a decodable file; its width of 4 is checked
        // later against the drawable's bitmap.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val list = ArrayList<AttachmentModel>(List(2) { OrderAttachmentModel().apply { file = png } })
        var clicked: AttachmentModel? = null
        val adapter = AttachmentSliderAdapter(list, object : AttachmentSliderAdapter.OnClickItem {
            override fun onClick(model: AttachmentModel) { clicked = model }
        })
        val pager = ViewPager(ContextThemeWrapper(app, R.style.AppTheme))
        assertEquals(2, adapter.count)
        // instantiateItem adds the page as the pager's first child and returns the view itself as
        // the key, which isViewFromObject must accept.
        val page = adapter.instantiateItem(pager, 1) as View
        assertTrue(adapter.isViewFromObject(page, page) && pager.getChildAt(0) === page)
        // qtdImgLoaded counts finished image loads. Loading is asynchronous, so the test polls for
        // one load before it checks that the progress view is gone.
        waitUntil { adapter.qtdImgLoaded == 1 }
        assertEquals(View.GONE, page.findViewById<View>(R.id.loading_progress_xml).visibility)
        assertEquals(4, (page.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.width)
        page.performClick()
        // assertSame checks identity: both entries share the same file, so only reference equality
        // proves that position 1 maps to list[1].
        assertSame(list[1], clicked)
        adapter.destroyItem(pager, 1, page)
        assertEquals(0, pager.childCount)
    }
}
