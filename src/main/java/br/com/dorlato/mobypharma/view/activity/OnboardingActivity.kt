/*
 * Runs the onboarding screen, with a looping background video, a pager of onboarding items
 * supplied by OnboardingViewModel, and Register, Login and Skip buttons. When ZoneSettings.enabled
 * is set, each button first opens PickZoneActivity with its own request code. onActivityResult
 * then uses that code to continue to sign-up, sign-in or skip once the zone screen returns 200.
 * Skipping records the choice in UserPrefs, then replaces this screen with MainActivity.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OnboardingViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.OnboardingViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.ZoneSettings
import br.com.dorlato.mobypharma.view.adapter.OnboardingAdapter
import kotlinx.android.synthetic.main.activity_onboarding.*

class OnboardingActivity : BaseActivity() {

    // The request codes tell onActivityResult which flow returned, and each pick-zone code records
    // the step that follows the zone choice.
    private val reqRegister = 1
    private val reqLogin = 2
    private val reqPickZoneAndRegister = 3
    private val reqPickZoneAndLogin = 4
    private val reqPickZoneAndSkip = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        showPrivacyTermIfNotAccepted()

        val viewModel = ViewModelProviders.of(this,
                OnboardingViewModelFactory(this.application))
                .get(OnboardingViewModel::class.java)
        // The android.resource URI is built from the package name and the raw resource id, so the
        // video plays from the app's own resources.
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/"+R.raw.onboarding))
        videoView.holder.setSizeFromLayout()
        // Looping is set once the player is prepared, but playback starts in onResume so it
        // restarts each time the screen comes back to the foreground.
        videoView.setOnPreparedListener { it.isLooping = true }

        if (UserPrefs(applicationContext).updatedFrom4) {
            showMessage(resources.getString(R.string.success_update_from_4_to_5))
        }

        // An empty adapter is attached so the pager has an adapter before the view model delivers
        // any items.
        viewPager.adapter = OnboardingAdapter(this, arrayListOf())

        // Each new item list replaces the whole adapter, and the indicator is re-bound so its dots
        // match the new page count.
        viewModel.onboardingItems.observe(this, Observer {
            viewPager.adapter = OnboardingAdapter(this@OnboardingActivity, it)
            indicator.setViewPager(viewPager)
        })

        // The view model can also move the pager, and the move is animated because smoothScroll is
        // true.
        viewModel.currentPage.observe(this, Observer {
            viewPager.setCurrentItem(it, true)
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (position != viewPager.currentItem) {
                    viewPager.currentItem = position
                }
            }
        })

        // With zones enabled, the zone choice comes first, and reqPickZoneAndRegister makes
        // onActivityResult open sign-up afterwards.
        btnRegister.setOnClickListener {
            if (ZoneSettings.enabled) {
                startActivityForResult(Intent(this, PickZoneActivity::class.java), reqPickZoneAndRegister)
            } else {
                startActivityForResult(Intent(this, SignUpActivity::class.java), reqRegister)
            }
        }

        btnLogin.setOnClickListener {
            if(ZoneSettings.enabled) {
                startActivityForResult(Intent(this, PickZoneActivity::class.java), reqPickZoneAndLogin)
            } else {
                startActivityForResult(Intent(this, SignInActivity::class.java), reqLogin)
            }
        }

        btnSkip.setOnClickListener {
            if(ZoneSettings.enabled){
                startActivityForResult(Intent(this, PickZoneActivity::class.java), reqPickZoneAndSkip)
            } else {
                skipLogin()
            }
        }

    }

    // The skip flag is stored before MainActivity opens, and finish() takes onboarding off the
    // back stack so Back does not return to it.
    fun skipLogin(){
        UserPrefs(applicationContext).loginSkipped = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: tapping Login with zones enabled opens PickZoneActivity, which returns 200 and
        // leads to SignInActivity with reqLogin. Any other result code leaves the user on
        // onboarding, and reqLogin itself has no branch here.
        when (requestCode) {
            reqRegister -> {
                if (resultCode == SignUpActivity.resultCodeLogin) {
                    startActivityForResult(Intent(this, SignInActivity::class.java), reqLogin)
                }
            }
            reqPickZoneAndLogin -> {
                if(resultCode == 200){
                    startActivityForResult(Intent(this, SignInActivity::class.java), reqLogin)
                }
            }
            reqPickZoneAndRegister -> {
                if(resultCode == 200){
                    // Sign-up is relaunched with reqRegister, so its resultCodeLogin still hands
                    // off to sign-in.
                    startActivityForResult(Intent(this, SignUpActivity::class.java), reqRegister)
                }
            }
            reqPickZoneAndSkip -> {
                if(resultCode == 200){
                    skipLogin()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        videoView.start()
    }
}
