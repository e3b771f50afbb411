/*
 * Exposes alarm storage to the UI by turning each AlarmRepository or DoseRepository Rx call into a
 * fresh LiveData that the caller observes. Work runs on the IO scheduler and results arrive on the
 * Android main thread, where the LiveData value is set. Failures become a fallback value (null,
 * false, EmptyModel or a no-data list), and the error message is written to the debug log.
 * validateAlarm checks the form fields synchronously first, and only then queries dose totals to
 * enforce a pending-dose limit.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.app.data.model.EmptyModel
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumAlarmUtil
import br.com.dorlato.mobypharma.core.utils.StringUtil
import br.com.dorlato.mobypharma.data.model.AlarmModel
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.repository.AlarmRepository
import br.com.dorlato.mobypharma.data.repository.DoseRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * ViewModel para controlar a logica de chamada das funcoes no respository
 */
class AlarmViewModel(application: Application,
                     private val alarmRepository: AlarmRepository,
                     private val doseRepository: DoseRepository
): BaseViewModel(application) {

    private var context: Context = application.applicationContext
    private var stringUtil: StringUtil = StringUtil(application)

    /**
     * Gera o observable para salvar um alarme
     * @param alarmModel
     * @return MutableLiveData
     */
    fun save(alarmModel: AlarmModel): MutableLiveData<Long?> {
        // A new LiveData is created on every call and returned before the save finishes; observers
        // later receive the new row id, or null if the save failed.
        val returnId = MutableLiveData<Long?>()

        // subscribeOn moves the database work to the IO pool, and observeOn brings the callbacks
        // back to the main thread, where assigning LiveData.value is permitted.
        alarmRepository.saveAlarmDB(alarmModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    returnId.value = it
                }
                ,Consumer {
                    // Null is the failure signal to observers; the error itself goes only to the
                    // debug log, and only when it carries a message.
                    returnId.value = null
                    it.message?.let {
                        msg -> Log.d("addAlarmDB", msg)
                    }
                }
            )
        return returnId
    }

    /**
     * Retorna LiveData da lista de Alarmes no banco de dados
     * @return LiveData<List<IModel>>
     */
    fun getList(): LiveData<List<IModel>> {
        val models = MutableLiveData<List<IModel>>()

        alarmRepository.getListFromDB()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // An empty result is replaced by emptyList built from label_alarm_no_data; the
                    // error branch posts the same value, so observers cannot tell an empty table
                    // from a failed query.
                    if(it.isNotEmpty()) {
                        models.value = it
                    } else {
                        models.value = emptyList(R.string.label_alarm_no_data)
                    }
                }
                ,Consumer {
                    models.value = emptyList(R.string.label_alarm_no_data)
                    it.message?.let {
                        msg -> Log.d("getListAlarmDB", msg)
                    }

                }
            )

        return models
    }

    /**
     * Retorna LiveData de um Alarme espeficico
     * @param alarmID
     * @return LiveData<IModel>
     */
    fun get(alarmID: Long): LiveData<IModel> {
        val model = MutableLiveData<IModel>()

        alarmRepository.getByIdFromDB(alarmID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    model.value = it
                }
                ,Consumer {
                    // On failure an EmptyModel is posted instead of leaving the LiveData unset, so
                    // observers still receive a value.
                    model.value = EmptyModel()
                    it.message?.let {
                        msg -> Log.d("getListAlarmDB", msg)
                    }
                }
            )
        return model
    }

    /**
     * Deleta o alarme no banco de dados
     * @param alarmModel
     * @return MutableLiveData<Boolean>
     */
    fun delete(alarmModel: AlarmModel): MutableLiveData<Boolean> {
        val success = MutableLiveData<Boolean>()

        alarmRepository.delete(alarmModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    success.value = true
                }
                ,Consumer {
                    success.value = false
                    it.message?.let {
                        msg -> Log.d("delete", msg)
                    }
                }
            )
        return success
    }

    /**
     * Atualiza proxima dose do alarme
     * @param alarmID Long
     * @return MutableLiveData<Boolean>
     */
    fun updateNextDose(alarmID: Long): MutableLiveData<Boolean> {
        val success = MutableLiveData<Boolean>()

        alarmRepository.updateNextDose(alarmID)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    success.value = true
                }
                ,Consumer {
                    success.value = false
                    it.message?.let {
                        msg -> Log.d("updateNextDose", msg)
                    }
                }
            )
        return success
    }

    /**
     * Validação das regras de preenchimento do do form de alarme
     * @param alarm AlarmModel
     * @return MutableLiveData<String?>
     */
    fun validateAlarm(alarm: AlarmModel): MutableLiveData<String?>
    {
        // The returned LiveData ends up holding the first error message found, or null when the
        // alarm passes every check.
        val messageLiveData = MutableLiveData<String?>()

        // Checks stop at the first missing field: the name first, then the hours required by the
        // chosen interval; for intervals other than _2x and _3x, no hour is checked.
        if(alarm.nome.isNullOrEmpty()){
            messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_name)
        } else if (alarm.intervalo == EnumAlarmUtil.IntervalId._2x.intervalId) {
            if(alarm.hora1.isNullOrEmpty()) {
                messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_first_hour)
            } else if (alarm.hora2.isNullOrEmpty()) {
                messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_second_hour)
            }
        } else if (alarm.intervalo == EnumAlarmUtil.IntervalId._3x.intervalId) {
            if(alarm.hora1.isNullOrEmpty()){
                messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_first_hour)
            } else if (alarm.hora2.isNullOrEmpty()){
                messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_second_hour)
            } else if(alarm.hora3.isNullOrEmpty()){
                messageLiveData.value = stringUtil.format(R.string.error_require_field, R.string.hint_alarm_third_hour)
            }
        }

        // The dose-limit query runs only when no field error was set, because a field error has
        // already filled the LiveData synchronously.
        if(messageLiveData.value.isNullOrEmpty()) {
            // callFirst lets only the first emission or error from getTotalizadores update the
            // message; any later emissions of the same stream are ignored.
            var callFirst = true

            doseRepository.getTotalizadores(alarm.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    if (callFirst) {
                        callFirst = false
                        val qtdPendenteById = it.qtd_total - it.qtd_tomada
                        val qtdPendenteDoId = it.qtd_total_do_id - it.qtd_tomada_do_id
                        // The projected pending count is all pending doses, plus those
                        // generateDoses would create, minus this alarm's current pending ones.
                        // Example: 600 total with 150 taken gives 450; this alarm has 40 with 10
                        // taken, giving 30; with 60 new doses the result is 450 + 60 - 30 = 480.
                        val qtdDoseTriturada = (qtdPendenteById + alarm.generateDoses().size) - qtdPendenteDoId

                        // Above 500 the alarm is rejected, while exactly 500 passes; with 480 from
                        // the example the value becomes null, meaning valid.
                        if (qtdDoseTriturada > 500) {
                            messageLiveData.value = stringUtil.getString(R.string.error_limit_doses_pendentes)
                        } else {
                            messageLiveData.value = null
                        }
                    }
                },Consumer {
                    if(callFirst) {
                        callFirst = false
                        // If the totals cannot be read, a generic save error is posted rather than
                        // letting the alarm pass.
                        messageLiveData.value = stringUtil.getString(R.string.error_save_alarm)
                        it.message?.let {
                                msg -> Log.d("updateNextDose", msg)
                        }
                    }

                })
        }

        return messageLiveData
    }
}
