/*
 * Holds one device schedule, giving every field a default so the object can be built with no
 * arguments.
 */
package vn.quavator.quanlymaycon.child

/**
 * Defaults give a disabled lock_device schedule with an overnight window from 22:00 to 07:00 and
 * no days selected.
 */
data class ScheduleDoc(
    val deviceId: String = "",
    val parentId: String = "",
    val name: String? = null,
    val type: String = "lock_device",
    val startTime: String = "22:00",
    val endTime: String = "07:00",
    val daysOfWeek: List<Long> = emptyList(),
    val enabled: Boolean = false,
    val targetAppIds: List<String> = emptyList()
)
