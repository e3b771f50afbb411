/*
 * Bridges DoseRepository to the UI: each method starts an Rx call on the IO scheduler, observes it
 * on the main thread and returns a new LiveData that receives the outcome. On error, that LiveData
 * receives null, false or a no-data list, and the error message is logged. Beyond storage, the
 * class schedules a notification for each saved dose, cancels a dose's notification once it is
 * marked taken, and arranges the dose list into dated sections.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.StringUtil
import br.com.dorlato.mobypharma.data.model.AlarmModel
import br.com.dorlato.mobypharma.data.model.DoseModel
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.SubtitleModel
import br.com.dorlato.mobypharma.data.repository.DoseRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * ViewModel para controlar a logica de chamada das funcoes no respository
 */
class DoseViewModel(application: Application,
                    private val doseRepository: DoseRepository
): BaseViewModel(application) {

    /**
     * The application context is passed to the notification calls, so they are not tied to any
     * Activity.
     */
    private var context: Context = application.applicationContext
    private var stringUtil: StringUtil = StringUtil(application)

    /**
     * Salva lista de doses e adiciona as notifications de alarme
     * @param listDoseModel ArrayList<DoseModel>
     * @param alarmModel AlarmModel
     * @return MutableLiveData<List<Long>?>
     */
    fun addAll(listDoseModel: ArrayList<DoseModel>, alarmModel: AlarmModel): MutableLiveData<List<Long>?> {
        // Observers get the ids returned by saveDB, or null when the save fails.
        val returnIDs = MutableLiveData<List<Long>?>()

        doseRepository.saveDB(listDoseModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer<List<Long>> {

                    // Notifications are added only after the whole list is saved, each one with
                    // the same alarmModel; if saving fails, none are scheduled.
                    for(model in listDoseModel){
                        model.addNotification(context, alarmModel)
                    }

                    returnIDs.value = it
                }
                , Consumer {
                    returnIDs.value = null
                    it.message?.let {
                            msg -> Log.d("addAllDoseDB", msg)
                    }
                }
            )
        return returnIDs
    }

    /**
     * Busca lista de doses de acordo com o id do alarme
     * @param alarmID Long
     * @return LiveData<List<IModel>>
     */
    fun getList(alarmID: Long): LiveData<List<IModel>> {
        val models = MutableLiveData<List<IModel>>()

        doseRepository.getListFromDB(alarmID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if(it.isNotEmpty()) {

                        val list = ArrayList<IModel>()
                        // date remembers the last formatted day, and a SubtitleModel header is
                        // inserted whenever a dose's formatted date differs from it. Grouping
                        // follows the repository's order, so equal dates that are not adjacent
                        // would get separate headers.
                        var date: String? = null
                        var number = 1
                        for(model in it) {
                            val formatData = DateUtil.formatDate(model.data, stringUtil.getString(R.string.format_dose_subtite))
                            if (formatData != date){
                                date = formatData
                                list.add(SubtitleModel(formatData))
                            }

                            // Doses are numbered 1, 2, 3 across the whole list, and headers take
                            // no number. Example: two doses on one day and one on the next give
                            // [header, dose 1, dose 2, header, dose 3].
                            model.numeroDose = number++
                            list.add(model)
                        }
                        models.value = list

                    } else {
                        // No rows and a failed query both produce emptyList with
                        // label_dose_no_data.
                        models.value = emptyList(R.string.label_dose_no_data)
                    }
                }
                ,Consumer {
                    models.value = emptyList(R.string.label_dose_no_data)
                    it.message?.let {
                            msg -> Log.d("getListDoseDB", msg)
                    }
                }
            )

        return models
    }

    /**
     * Atualiza data de tomada da dose
     * @param dataTomada Date
     * @return MutableLiveData<Date?>
     */
    fun setDoseTomada(doseModel: DoseModel, dataTomada: Date? = null): MutableLiveData<Date?> {
        val success = MutableLiveData<Date?>()

        // Without an explicit date, the current time is used. The model is changed before saving,
        // so it keeps this date even if the save fails.
        val date = dataTomada ?: Calendar.getInstance().time
        doseModel.dataTomada = date

        doseRepository.saveDB(doseModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer<Long> {

                    // The dose's notification is removed only after the save succeeds; observers
                    // then receive the stored date, or null on failure.
                    doseModel.deleteNotification(context)
                    success.value = doseModel.dataTomada

                }, Consumer {
                    success.value = null
                    it.message?.let {
                            msg -> Log.d("setDoseTomada", msg)
                    }
                }
            )
        return success
    }

    /**
     * Deleta as doses do alarme
     * @param alarmID
     * @return MutableLiveData<Boolean>
     */
    fun deleteByAlarmID(alarmID: Long): MutableLiveData<Boolean> {
        val success = MutableLiveData<Boolean>()

        doseRepository.deleteByAlarmID(alarmID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // The result is true once deletion completes and false on any error; this
                    // method does not touch the deleted doses' notifications.
                    success.value = true
                }
                ,Consumer {
                    success.value = false
                    it.message?.let {
                            msg -> Log.d("deleteByAlarmID", msg)
                    }
                }
            )
        return success
    }
}
