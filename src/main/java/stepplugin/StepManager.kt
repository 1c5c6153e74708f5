package stepplugin

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's steps, kept in the "calnovo_steps" preferences: the day, the step counter's reading at
 * the day's start (baseline) and its last reading. StepCounterService feeds the readings.
 */
class StepManager {
    fun getStepData(context: Context): Map<String, Any?> {
        context.startService(Intent(context, StepCounterService::class.java))
        rollOver(context)
        val prefs = prefs(context)
        return mapOf(
            "date" to prefs.getString(DAY, today()),
            "steps" to prefs.getLong(LAST, 0) - prefs.getLong(BASELINE, 0),
            "userInfo" to prefs.getString(USER_INFO, null)
        )
    }

    /**
     * True once on the first call of a new day, which starts that day's count at zero.
     */
    fun checkIsDifferentDay(context: Context): Boolean = rollOver(context)

    fun stopService(context: Context) {
        context.stopService(Intent(context, StepCounterService::class.java))
    }

    /**
     * Keeps what Dart sends (a map) as JSON, given back with the step data.
     */
    fun updateUserInfo(context: Context, userInfo: Any) {
        prefs(context).edit().putString(USER_INFO, JSONObject.wrap(userInfo).toString()).apply()
    }

    companion object {
        private const val DAY = "day"
        private const val BASELINE = "baseline"
        private const val LAST = "last"
        private const val USER_INFO = "user_info"

        private fun prefs(context: Context) = context.getSharedPreferences("calnovo_steps", Context.MODE_PRIVATE)

        private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis()))

        @Synchronized
        private fun rollOver(context: Context): Boolean {
            val prefs = prefs(context)
            val day = prefs.getString(DAY, null)
            if (day == today()) {
                return false
            }
            prefs.edit().putString(DAY, today()).putLong(BASELINE, prefs.getLong(LAST, 0)).apply()
            return day != null
        }

        /**
         * A reading of the step counter, which counts from the device's boot: a reading below the
         * last one means a reboot, so the count goes on from there.
         */
        @Synchronized
        fun onStepCounter(context: Context, reading: Long) {
            rollOver(context)
            val prefs = prefs(context)
            val last = prefs.getLong(LAST, 0)
            var baseline = prefs.getLong(BASELINE, 0)
            if (!prefs.contains(LAST)) {
                baseline = reading
            } else if (reading < last) {
                baseline -= last
            }
            prefs.edit().putLong(BASELINE, baseline).putLong(LAST, reading).apply()
        }
    }
}
