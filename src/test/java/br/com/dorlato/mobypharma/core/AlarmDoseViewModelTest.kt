/*
 * Exercises AlarmViewModel and DoseViewModel against the real Room database and Robolectric's
 * alarm and notification shadows. It covers saving, listing and deleting an alarm, scheduling and
 * taking its doses, and validation. Each LiveData result is read with await, and direct DAO calls
 * go through bg.
 */
package br.com.dorlato.mobypharma.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import br.com.dorlato.app.data.model.EmptyModel
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumAlarmUtil.IntervalId
import br.com.dorlato.mobypharma.core.utils.EnumAlarmUtil.IntervalId.*
import br.com.dorlato.mobypharma.core.viewmodel.AlarmViewModel
import br.com.dorlato.mobypharma.core.viewmodel.DoseViewModel
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.AlarmModel
import br.com.dorlato.mobypharma.data.model.DoseModel
import br.com.dorlato.mobypharma.data.model.SubtitleModel
import br.com.dorlato.mobypharma.data.repository.AlarmRepository
import br.com.dorlato.mobypharma.data.repository.DoseRepository
import java.util.GregorianCalendar
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlarmDoseViewModelTest : AppTest() {

    /**
     * These are lazy, so the view models are created inside a test, after startApp has reset the
     * database.
     */
    private val alarms by lazy { AlarmViewModel(app, AlarmRepository(app), DoseRepository(app)) }
    private val doses by lazy { DoseViewModel(app, DoseRepository(app)) }

    private fun at(day: Int, hour: Int) = GregorianCalendar(2030, 0, day, hour, 0).time

    private fun alarm(i: IntervalId, vararg h: String, days: Int = 1) = AlarmModel().apply {
        nome = "Losartana"; intervalo = i.intervalId; duracaoDias = days
        // Up to three hours fill hora1 to hora3 in the order given. Missing ones stay null.
        hora1 = h.getOrNull(0); hora2 = h.getOrNull(1); hora3 = h.getOrNull(2)
    }

    private fun alarmAt(id: Long) = await(alarms.get(id)) as AlarmModel

    @Test
    fun alarmIsSavedListedReadAndDeleted() {
        val a = alarm(_1x, "08:00", days = 2).apply { dataInicio = at(1, 0) }
        val id = await(alarms.save(a))!!
        assertEquals("Losartana", alarmAt(id).nome)
        assertEquals(listOf(a.id), await(alarms.getList())!!.map { (it as AlarmModel).id })
        // One dose a day for two days gives two doses, and so two scheduled alarms.
        await(doses.addAll(a.generateDoses(), a))
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(2, alarmManager.scheduledAlarms.size)
        // Firing the earliest pending alarm and idling the looper lets the app post the
        // notification checked next.
        alarmManager.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Losartana"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(true, await(alarms.delete(a)))
        assertEquals(0, alarmManager.scheduledAlarms.size)
        assertTrue(await(alarms.get(id)) is EmptyModel)
        assertEquals(app.getString(R.string.label_alarm_no_data), (await(alarms.getList())!!.single() as EmptyModel).text)
        assertEquals(0, bg { AppDb.getInstance(app).doseDao().countTotal() })
    }

    @Test
    fun dosesAreScheduledGroupedByDateTakenAndDeleted() {
        // The hours are given evening first. After dose 1 is taken, the next dose is day 1 at
        // 20:00, so the doses follow the clock rather than the order given.
        val a = alarm(_2x, "20:00", "08:00", days = 2).apply { dataInicio = at(1, 0) }
        await(alarms.save(a))
        assertEquals(4, await(doses.addAll(a.generateDoses(), a))!!.size)
        fun scheduled() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size
        assertEquals(4, scheduled())
        val rows = await(doses.getList(a.id))!!
        // Each date subtitle precedes its two doses. Rows 0 and 3 are subtitles, so rows[1] is
        // dose 1.
        assertEquals(listOf("01/01/2030", 1, 2, "02/01/2030", 3, 4), rows.map { (it as? SubtitleModel)?.text ?: (it as DoseModel).numeroDose })
        assertEquals(at(1, 9), await(doses.setDoseTomada(rows[1] as DoseModel, at(1, 9))))
        // Taking a dose removes its scheduled alarm, so four become three.
        assertEquals(3, scheduled())
        await(alarms.updateNextDose(a.id))
        // updateNextDose is expected to pick the first dose not yet taken, here day 1 at 20:00.
        assertEquals(at(1, 20), alarmAt(a.id).proximaDose)
        assertEquals(true, await(doses.deleteByAlarmID(a.id)))
        assertEquals("Nenhuma dose encontrada", (await(doses.getList(a.id))!!.single() as EmptyModel).text)
    }

    @Test
    fun validationAsksHoursAndLimitsPendingDoses() {
        fun check(a: AlarmModel) = await(alarms.validateAlarm(a))
        // Required-field messages come in order: the name first, then the hours the interval
        // needs.
        assertEquals(req("Nome do medicamento"), check(AlarmModel()))
        assertEquals(req("Primeiro horário"), check(alarm(_2x)))
        assertEquals(req("Segundo horário"), check(alarm(_2x, "08:00")))
        assertEquals(req("Terceiro horário"), check(alarm(_3x, "08:00", "12:00")))
        assertNull(check(alarm(_1x)))

        val old = alarm(_1x, "08:00")
        await(alarms.save(old))
        // 505 doses of which the first 6 are taken leave 499 pending for the old alarm.
        bg { AppDb.getInstance(app).doseDao().insertAll(List(505) { i -> DoseModel().apply { alarmID = old.id; if (i < 6) dataTomada = data } }) }
        // A new one-day alarm adds one dose, 500 pending in all, and passes. Two days make 501 and
        // fail with the pending-doses limit.
        assertNull(check(alarm(_1x, "08:00")))
        assertEquals(app.getString(R.string.error_limit_doses_pendentes), check(alarm(_1x, "08:00", days = 2)))
        // Checking the old alarm itself with two days passes, so its own pending doses are
        // expected not to count against it.
        assertNull(check(old.apply { duracaoDias = 2 }))
    }
}
