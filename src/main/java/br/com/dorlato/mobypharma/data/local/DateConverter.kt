/*
 * Null stays null both ways; millisecond storage makes SQL comparisons and MIN on date columns
 * follow time order.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.TypeConverter
import java.util.Date

/** Room stores a Date as epoch milliseconds (INTEGER). */
class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
