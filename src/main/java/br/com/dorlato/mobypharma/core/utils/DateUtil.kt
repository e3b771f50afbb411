/*
 * Formats and parses dates with the patterns of Format, always in the pt-BR locale, so results
 * don't change with the device language. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between threads. Parsing uses the device time zone unless
 * stringUTCToCalendar is called.
 */
package br.com.dorlato.mobypharma.core.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {

    enum class Format(val string: String) {
        DATE_BR("dd/MM/yyyy"),
        DATE_US("yyyy-MM-dd"),
        /**
         * Has no zone field: the time zone comes from the parser used, the device's or UTC.
         */
        ISO_SSS("yyyy-MM-dd'T'HH:mm:ss.SSS")
    }

    private val locale = Locale("pt", "BR")

    fun dateNow(): Date = Calendar.getInstance().time

    fun dateToCalendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, locale).format(date)

    fun formatDate(calendar: Calendar, pattern: String): String = formatDate(calendar.time, pattern)

    /** Parses s in the device time zone; throws ParseException when s does not fit pattern. */
    fun stringToCalendar(s: String, pattern: String): Calendar =
        dateToCalendar(SimpleDateFormat(pattern, locale).parse(s)!!)

    /** Parses s as a UTC time; throws ParseException when s does not fit pattern. */
    fun stringUTCToCalendar(s: String, pattern: String): Calendar {
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return dateToCalendar(format.parse(s)!!)
    }
}
