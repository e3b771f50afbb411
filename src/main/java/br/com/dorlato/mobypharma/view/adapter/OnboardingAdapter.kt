/*
 * Turns each onboarding item into one ViewPager page. instantiateItem inflates item_onboarding,
 * fills the title and text from the item at that position, adds the view to the container and
 * returns the view itself as the page key. isViewFromObject matches on that key, and destroyItem
 * removes it again.
 */
package br.com.dorlato.mobypharma.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.OnboardingItemModel

/** One page (title and text) per onboarding item. */
class OnboardingAdapter(
    private val context: Context,
    private val items: ArrayList<OnboardingItemModel>
) : PagerAdapter() {

    /**
     * The count follows the list as it stands. After the list changes, notifyDataSetChanged must
     * be called.
     */
    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.item_onboarding, container, false)
        view.findViewById<TextView>(R.id.onboardingTitle).text = items[position].title
        view.findViewById<TextView>(R.id.onboardingText).text = items[position].text
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
