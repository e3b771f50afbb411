/*
 * Backs a profile form that a subclass fills. A picked picture goes from the gallery chooser into
 * onActivityResult, which copies it into the temp file; loadPicture then shows it. When an update
 * is in progress, the save button copies that temp file over the view model's profile file and
 * then calls save(). The view model's loading, toast and alert LiveData drive the mask, the save
 * button and the messages. cameraGallerySetOptions must run before any picture method or the save
 * click, because fileProfileTemp is lateinit and reading it earlier throws.
 */
package br.com.dorlato.mobypharma.view.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.AccountViewModelFactory
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.ImageRotatorUtil
import br.com.dorlato.mobypharma.core.viewmodel.AccountViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs
import kotlinx.android.synthetic.main.activity_profile_fields.*
import java.io.File
import java.util.Calendar

/**
 * Profile form (layout activity_profile_fields): fields, picture and birth-date helpers. The
 * subclass fills the fields and implements save(), which the save button calls.
 */
open class ProfileFieldsActivity : BaseActivity() {

    lateinit var userPrefs: UserPrefs
    lateinit var viewModel: AccountViewModel

    val filePathProfileTemp = "profile_temp.jpg"
    lateinit var fileProfileTemp: File
    /**
     * This starts at the current moment. A subclass passes it to setBirthDateOnClickListener,
     * whose picker then changes it in place.
     */
    val birthDate: Calendar = Calendar.getInstance()
    var selectedGenderId: Int? = null

    /**
     * Only setUpdatingProfile changes this flag. While it is false, the save click never copies
     * the temp picture.
     */
    private var updatingProfile = false
    /**
     * Request code for the gallery chooser, checked in onActivityResult to recognise its answer.
     */
    private val reqPicture = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_fields)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        userPrefs = UserPrefs(applicationContext)
        // The form has no gender field: the stored gender is sent back unchanged.
        selectedGenderId = userPrefs.gender
        viewModel = ViewModelProviders.of(this, AccountViewModelFactory(application)).get(AccountViewModel::class.java)

        // A null loading value counts as not loading, so the mask and spinner hide and save is
        // enabled.
        viewModel.loading.observe(this, Observer { loading ->
            val visibility = if (loading == true) View.VISIBLE else View.GONE
            viewLoading.findViewById<View>(R.id.viewLoading_mask).visibility = visibility
            viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility = visibility
            // Save is disabled while a request runs, so the same form can't be sent twice.
            btnSave.isEnabled = loading != true
        })

        viewModel.toastMessage.observe(this, Observer { message ->
            if (!message.isNullOrEmpty()) showMessage(message)
        })

        viewModel.alertMessage.observe(this, Observer { message ->
            if (!message.isNullOrEmpty()) showMessage(message)
        })

        btnSave.setOnClickListener {
            // When updating, the picture shown (the temp copy) becomes the profile picture that
            // the update sends.
            val fileProfile = viewModel.getFileProfile()
            // All three conditions must hold. Otherwise save runs with the profile file left as it
            // was.
            if (updatingProfile && fileProfile != null && fileProfileTemp.exists()) {
                copyTo(fileProfileTemp, fileProfile)
            }
            save()
        }
    }

    open fun save() {
    }

    fun setUpdatingProfile(updating: Boolean) {
        updatingProfile = updating
    }

    /** The picture picked for the profile is kept in the file [path] of the folder [dir]. */
    fun cameraGallerySetOptions(dir: String, path: String) {
        fileProfileTemp = File(dir, path)
    }

    fun copyTo(src: File, dst: File) {
        // Overwriting is required because Kotlin's File.copyTo throws when the target already
        // exists and overwrite is false.
        src.copyTo(dst, overwrite = true)
    }

    fun cameraGalleryRemoveFile() {
        fileProfileTemp.delete()
    }

    fun loadPicture() {
        // A missing temp file and a null bitmap both lead to the placeholder image.
        val bitmap = if (fileProfileTemp.exists()) ImageRotatorUtil.handleBitmapDownsamplingAndRotation(fileProfileTemp) else null
        if (bitmap != null) {
            btnImgProfile.setImageBitmap(bitmap)
        } else {
            btnImgProfile.setImageResource(R.drawable.img_profile_placeholder)
        }
    }

    /** Opens the gallery; the picture chosen is copied into the temp file. */
    fun setBtnImgProfileOnClickListener() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_pick_picture)), reqPicture)
    }

    fun setBirthDateOnClickListener(cal: Calendar) {
        inputBirthDate.setOnClickListener {
            // DatePickerDialog and Calendar both count months from 0, so the values pass through
            // unchanged. The picker opens on the date that cal holds.
            DatePickerDialog(this, { _, year, month, day ->
                cal.set(year, month, day)
                inputBirthDate.setText(DateUtil.formatDate(cal, DateUtil.Format.DATE_BR.string))
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == reqPicture && resultCode == Activity.RESULT_OK && uri != null) {
            // openInputStream can return null, and then nothing is copied. use closes both streams
            // even if the copy fails. Each pick overwrites the temp file.
            contentResolver.openInputStream(uri)?.use { input ->
                fileProfileTemp.outputStream().use { input.copyTo(it) }
            }
            loadPicture()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
