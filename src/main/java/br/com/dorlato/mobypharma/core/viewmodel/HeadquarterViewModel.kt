/*
 * Loads the list of units from headquarterRepository for the UI. The request runs on the io
 * scheduler and is delivered on the main thread into a new LiveData for each call, while the
 * inherited loading flag tracks the request.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import br.com.dorlato.mobypharma.data.model.HeadquarterModel
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.repository.HeadquarterRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class HeadquarterViewModel (application: Application, private val headquarterRepository: HeadquarterRepository)
    : BaseViewModel(application) {

    var TAG = HeadquarterViewModel::class.java.name

    var context = application.applicationContext

    init {
        loading.value = false
    }

    fun getUnidades(): LiveData<List<IModel>> {
        val retorno = MutableLiveData<List<IModel>>()

        loading.value = true

        headquarterRepository.getUnidades()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<List<HeadquarterModel>> {
                loading.value = false

                // Either branch gives observers a non-null list, so an empty result arrives as an
                // empty list.
                if(it.isNotEmpty())
                    retorno.value = it
                else
                    retorno.value = emptyList()

                loading.value = false
            }, Consumer {
                retorno.value = emptyList()

                ApiExceptionRequest(it, "getUnidades")
            })


        return retorno
    }
}
