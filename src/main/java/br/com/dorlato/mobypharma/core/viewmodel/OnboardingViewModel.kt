/*
 * Builds the three onboarding pages from string resources in init and starts a timer on the main
 * looper that advances currentPage. Screens read both through the read-only LiveData views.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.OnboardingItemModel

/**
 * The onboarding pages and the page shown, which moves on by itself every few seconds and wraps
 * around after the last one.
 */
class OnboardingViewModel(application: Application) : BaseViewModel(application) {

    private val pages = MutableLiveData<ArrayList<OnboardingItemModel>>()
    private val page = MutableLiveData(0)
    private val handler = Handler(Looper.getMainLooper())

    val onboardingItems: LiveData<ArrayList<OnboardingItemModel>> = pages
    val currentPage: LiveData<Int> = page

    private val nextPage = object : Runnable {
        override fun run() {
            val size = pages.value?.size ?: 0
            // Wraps with modulo: with 3 pages the index goes 0, 1, 2, 0; with no pages it stays
            // put.
            if (size > 0) page.value = ((page.value ?: 0) + 1) % size
            // Posts itself again on every run, so the timer keeps ticking until onCleared removes
            // it.
            handler.postDelayed(this, PAGE_INTERVAL_MS)
        }
    }

    init {
        pages.value = arrayListOf(
            item(application, R.string.onboarding_title_1, R.string.onboarding_text_1),
            item(application, R.string.onboarding_title_2, R.string.onboarding_text_2),
            item(application, R.string.onboarding_title_3, R.string.onboarding_text_3)
        )
        handler.postDelayed(nextPage, PAGE_INTERVAL_MS)
    }

    private fun item(application: Application, title: Int, text: Int) =
        OnboardingItemModel(application.getString(title), application.getString(text))

    override fun onCleared() {
        // Without this the Handler keeps the Runnable, and through it this view model, after the
        // screen is gone.
        handler.removeCallbacks(nextPage)
        super.onCleared()
    }

    companion object {
        const val PAGE_INTERVAL_MS = 4000L
    }
}
