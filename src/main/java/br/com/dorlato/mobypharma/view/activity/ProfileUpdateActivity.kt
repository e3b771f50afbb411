/*
 * Reuses the shared profile form to edit an existing account. onCreate makes CPF and email
 * read-only, hides the password inputs and fills the other fields from userPrefs. It then prepares
 * the temporary profile picture and the birth date calendar. save copies the form into the view
 * model's user, and once the update reports success it returns resultCodeProfile to the caller.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.DateUtil

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

class ProfileUpdateActivity: ProfileFieldsActivity() {

    companion object {
        /**
         * Sent through setResult only after a successful update, so the caller can tell a saved
         * profile from a screen that was left without saving.
         */
        val resultCodeProfile = 110
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setTitle(R.string.title_activity_profile)

        setUpdatingProfile(true)

        // These two fields stay read-only here, and save takes the email from userPrefs rather
        // than from this input; passwords are not edited on this screen.
        findViewById<TextInputEditText>(R.id.inputCPF).isEnabled = false
        findViewById<TextInputEditText>(R.id.inputEmail).isEnabled = false
        findViewById<TextInputLayout>(R.id.inputLayoutPwd).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.inputLayoutConfirmPwd).visibility = View.GONE

        if ( !userPrefs.name.isNullOrEmpty() ) {
            findViewById<TextInputEditText>(R.id.inputName).setText(userPrefs.name)
        }

        if ( !userPrefs.phone.isNullOrEmpty() ) {
            findViewById<TextInputEditText>(R.id.inputPhone).setText(userPrefs.phone)
        }

        if ( !userPrefs.cpf.isNullOrEmpty() ) {
            findViewById<TextInputEditText>(R.id.inputCPF).setText(userPrefs.cpf)
        }

        if ( !userPrefs.email.isNullOrEmpty() ) {
            findViewById<TextInputEditText>(R.id.inputEmail).setText(userPrefs.email)
        }

        if ( !userPrefs.birthday.isNullOrEmpty() ) {
            // The stored birthday is in DATE_US form and is turned into DATE_BR form only for
            // display in the field.
            val date = DateUtil.stringToCalendar(userPrefs.birthday!!, DateUtil.Format.DATE_US.string)
            findViewById<TextInputEditText>(R.id.inputBirthDate).setText(DateUtil.formatDate(date, DateUtil.Format.DATE_BR.string))
        }

        cameraGallerySetOptions(filesDir.path, filePathProfileTemp)

        // Fills the temporary picture from the stored profile file when that file exists on disk,
        // and clears the temporary file otherwise, before loadPicture runs.
        if (viewModel.getFileProfile() != null && viewModel.getFileProfile()!!.exists()) {
            copyTo( viewModel.getFileProfile()!!, fileProfileTemp )
        } else {
            cameraGalleryRemoveFile()
        }

        loadPicture()
        findViewById<CircleImageView>(R.id.btnImgProfile).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                setBtnImgProfileOnClickListener()
            }
        })

        // Sem data salva, parte de 30 anos atrás; senão usa a data no formato yyyy-MM-dd
        if (userPrefs.birthday.isNullOrEmpty()) {
            birthDate.add(Calendar.YEAR, -30)
        } else {
            // Calendar months count from zero, hence the minus one: "1990-05-17" gives year 1990,
            // month 4 (May) and day 17; a value shorter than ten characters or with non-digits in
            // these slices throws here.
            birthDate.set(
                userPrefs.birthday!!.substring(0, 4).toInt(),
                userPrefs.birthday!!.substring(5, 7).toInt() - 1,
                userPrefs.birthday!!.substring(8, 10).toInt()
            )
        }
        setBirthDateOnClickListener(birthDate)
    }

    override fun save() {
        // Nothing is saved when the view model holds no user; otherwise the form values are
        // written into that user object before update is called.
        viewModel.getUser().value?.let { user ->

            user.name = findViewById<TextInputEditText>(R.id.inputName).text.toString()
            user.phone = findViewById<TextInputEditText>(R.id.inputPhone).text.toString()
            user.cpf = findViewById<TextInputEditText>(R.id.inputCPF).text.toString()
            user.email = userPrefs.email
            user.gender = selectedGenderId
            // The birthday is taken as the text shown in the field, which onCreate filled in
            // DATE_BR form.
            user.birthday = findViewById<TextInputEditText>(R.id.inputBirthDate).text.toString()

            // Only a true result closes the screen with resultCodeProfile; false or null keeps the
            // form open.
            viewModel.update(true)
                .observe(this, Observer { success ->
                    if (success == true) {
                        setResult(resultCodeProfile)
                        finish()
                    }
                })
        }
    }

}
