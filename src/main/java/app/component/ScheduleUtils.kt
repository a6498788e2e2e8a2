/*
 * Decides whether a ScheduleDoc applies at a given moment. isActiveAt parses both HH:mm bounds
 * with parseMinutes and turns the moment into local minutes after midnight and a Monday-first
 * weekday. It then checks either a same-day window or an overnight window that is split across
 * today and yesterday. A malformed bound makes the schedule inactive instead of throwing.
 */
@file:JvmName("ScheduleUtils")

package app.component

import java.util.Calendar
import vn.quavator.quanlymaycon.child.ScheduleDoc

/**
 * True when the schedule is enabled and now lies in [startTime, endTime) on one of its days.
 * daysOfWeek counts 1 = Monday to 7 = Sunday. A window whose start is later than its end runs past
 * midnight and belongs to the day it started on: 22:00-07:00 on Monday covers Tuesday 03:00.
 */
fun ScheduleDoc.isActiveAt(now: Long): Boolean {
    if (!enabled) return false
    val start = parseMinutes(startTime) ?: return false
    val end = parseMinutes(endTime) ?: return false
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    // Seconds are dropped, so 06:59:59 counts as 419 and is still inside a window that ends at
    // 07:00 (420).
    val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    // Calendar counts Sunday = 1 .. Saturday = 7.
    val today = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    // This steps back one day on the 1..7 scale: Monday 1 gives (1+5)%7+1 = 7, Sunday, and
    // Wednesday 3 gives 2.
    val yesterday = (today + 5) % 7 + 1
    // When start equals end, the range start until end is empty, so such a schedule is never
    // active.
    return if (start <= end) {
        minutes in start until end && today.toLong() in daysOfWeek
    } else {
        (minutes >= start && today.toLong() in daysOfWeek) ||
            (minutes < end && yesterday.toLong() in daysOfWeek)
    }
}

/** "HH:mm" to minutes after midnight; null when the text is not a valid time. */
fun parseMinutes(s: String): Int? {
    val parts = s.trim().split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // The range checks reject 24:00 and negative parts; toIntOrNull has already rejected an empty
    // part such as ":30".
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}
