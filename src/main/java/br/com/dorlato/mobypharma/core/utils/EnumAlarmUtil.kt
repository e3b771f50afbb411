/*
 * Alarm interval kinds, each tied to the fixed number intervalId from 1 to 6.
 */
package br.com.dorlato.mobypharma.core.utils

object EnumAlarmUtil {

    /** _1x.._3x: times a day at hora1..hora3; _6h.._12h: every N hours from the start. */
    enum class IntervalId(val intervalId: Int) {
        _1x(1),
        _2x(2),
        _3x(3),
        _6h(4),
        _8h(5),
        _12h(6)
    }
}
