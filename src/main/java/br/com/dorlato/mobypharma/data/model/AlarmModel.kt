/*
 * Room entity for medicine alarms that also expands itself into dose rows. generateDoses works in
 * one of two modes: fixed hour steps for the 6h, 8h and 12h kinds, or fixed times of day for the
 * rest. proximaDose is a cache kept by AlarmDao.updateNextDose.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.EnumAlarmUtil.IntervalId
import java.util.Calendar
import java.util.Date

/**
 * A medicine alarm: intervalo is an EnumAlarmUtil.IntervalId, hora1..hora3 are "HH:mm" times of
 * the day, and doses run for duracaoDias days from dataInicio.
 */
@Entity(tableName = "alarm")
class AlarmModel : IModel {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var nome: String? = null
    var intervalo: Int? = null
    var hora1: String? = null
    var hora2: String? = null
    var hora3: String? = null
    var dataInicio: Date? = null
    var duracaoDias: Int? = null
    var proximaDose: Date? = null

    /**
     * The doses of the whole treatment, from the first time at or after dataInicio (now when
     * null): duracaoDias (at least 1) times the doses of one day. A 1x alarm without hora1 uses
     * the start time.
     */
    fun generateDoses(): ArrayList<DoseModel> {
        val doses = ArrayList<DoseModel>()
        val inicio = DateUtil.dateToCalendar(dataInicio ?: DateUtil.dateNow())
        // Doses land on whole minutes, e.g. a 10:15:42 start gives 10:15:00.
        inicio.set(Calendar.SECOND, 0)
        inicio.set(Calendar.MILLISECOND, 0)
        // A null or non-positive duration counts as one day.
        val dias = maxOf(duracaoDias ?: 1, 1)

        val passoHoras = when (intervalo) {
            IntervalId._6h.intervalId -> 6
            IntervalId._8h.intervalId -> 8
            IntervalId._12h.intervalId -> 12
            else -> 0
        }
        if (passoHoras > 0) {
            val data = inicio.clone() as Calendar
            // E.g. 3 days every 8h gives 3*24/8 = 9 doses, the last one 64 hours after the start.
            repeat(dias * 24 / passoHoras) {
                doses.add(newDose(data.time))
                data.add(Calendar.HOUR_OF_DAY, passoHoras)
            }
            return doses
        }

        val horas = when (intervalo) {
            IntervalId._2x.intervalId -> listOf(hora1, hora2)
            IntervalId._3x.intervalId -> listOf(hora1, hora2, hora3)
            else -> listOf(if (hora1.isNullOrEmpty()) DateUtil.formatDate(inicio, "HH:mm") else hora1)
        }.filterNotNull().filter { it.isNotEmpty() }.sorted()
        // Times sort as text, which matches time order for zero-padded "HH:mm".
        if (horas.isEmpty()) return doses

        val total = dias * horas.size
        var dia = 0
        // Times before the start on day 0 are skipped, so the loop runs past the last day until
        // total is met: a 10:00 start with times 08:00 and 20:00 over 2 days gives day 0 at 20:00,
        // both times on day 1, and day 2 at 08:00.
        while (doses.size < total) {
            for (hora in horas) {
                val data = inicio.clone() as Calendar
                data.add(Calendar.DAY_OF_YEAR, dia)
                data.set(Calendar.HOUR_OF_DAY, hora.substringBefore(":").toInt())
                data.set(Calendar.MINUTE, hora.substringAfter(":").toInt())
                if (!data.before(inicio) && doses.size < total) doses.add(newDose(data.time))
            }
            dia++
        }
        return doses
    }

    private fun newDose(data: Date): DoseModel {
        return DoseModel().also {
            // The dose copies the alarm's current id, so the alarm must have its database key
            // first.
            it.alarmID = id
            it.data = data
        }
    }
}
