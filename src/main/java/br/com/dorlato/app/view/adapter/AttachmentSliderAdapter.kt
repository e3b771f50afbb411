/*
 * Shows a pager of attachment images with one inflated page per list entry. Each page decodes its
 * file on a background task, then fills its ImageView and hides its progress spinner.
 * instantiateItem returns the page view itself as the page key, so isViewFromObject compares the
 * view with the key and destroyItem casts the key back to a View to remove it. Tapping a page
 * passes that page's attachment to the optional click callback.
 */
package br.com.dorlato.app.view.adapter

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.ImageRotatorUtil
import br.com.dorlato.mobypharma.data.model.AttachmentModel
import com.rey.material.widget.ProgressView
import java.io.File
import kotlin.properties.Delegates

class AttachmentSliderAdapter(
    private val attachmentList: ArrayList<AttachmentModel>,
    private val onClickImage: OnClickItem?
) : PagerAdapter() {

    /**
     * Counts pages whose background task has finished. It goes up once per completed task, whether
     * or not a bitmap was produced.
     */
    var qtdImgLoaded: Int by Delegates.observable(0) { prop, oldValue, newValue ->
    }

    override fun isViewFromObject(view: View, objectSlide: Any): Boolean {
        return view == objectSlide
    }

    override fun getCount(): Int {
        return attachmentList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.item_attachment_slider, container, false)

        if (getCount() > 0) {
            // Decoding runs off the main thread, so the page is added and returned at once with
            // its spinner still showing.
            DownloadImageTask(view).execute(attachmentList[position].file)
        }

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onClickImage?.onClick(attachmentList[position])
            }
        })

        container.addView(view, 0)
        return view
    }

    private fun imageLoadFinish(view: View) {
        val loading = view.findViewById<ProgressView>(R.id.loading_progress_xml)
        loading.visibility = View.GONE
    }


    private inner class DownloadImageTask(internal var view: View) :
        AsyncTask<File, Bitmap, Bitmap>() {

        /**
         * When decoding throws, this logs the message and returns null, so the page still finishes
         * loading, with an empty image.
         */
        override fun doInBackground(vararg params: File): Bitmap? {
            var b:Bitmap? = null
            try {
                 b = ImageRotatorUtil.handleBitmapDownsamplingAndRotation(params[0])
            } catch (exception: Exception) {
                exception.message?.also {
                    Log.e("Error", it)
                }
                exception.printStackTrace()
            }
            return b
        }

        /**
         * Runs on the main thread, so the page's views can be changed here.
         */
        override fun onPostExecute(result: Bitmap?) {

            val imageView = view.findViewById<ImageView>(R.id.image)
            imageView.setImageBitmap(result)
            qtdImgLoaded++
            imageLoadFinish(view)
        }
    }

    interface OnClickItem {
        fun onClick(model: AttachmentModel)
    }

    /**
     * Nothing is saved, so restoreState has nothing to read back.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }
}
