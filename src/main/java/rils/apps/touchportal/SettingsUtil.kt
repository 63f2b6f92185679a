/*
 * Keeps the app's settings and small usage records in the default SharedPreferences. The object
 * holds no state, and the methods that touch storage open the preferences from the given context
 * on each call. Server IPs are remembered per address range, as one pipe-joined string for each
 * range. Other helpers count distinct days of use, create and keep a random app code, and map text
 * preferences to values. Writes use apply(), so they return before the data reaches storage.
 */
package rils.apps.touchportal

import android.content.Context
import android.text.TextUtils
import androidx.preference.PreferenceManager
import java.security.SecureRandom
import java.util.Date

object SettingsUtil {

    /**
     * Placed between entries when a history is saved. IP_ADDRESS_SPLITTER is the same character
     * escaped, because a bare | in a regex matches the empty string and would split between every
     * character.
     */
    const val IP_ADDRESS_JOINER = "|"

    const val IP_ADDRESS_SPLITTER = "\\|"

    /**
     * Most entries kept per range. New addresses go to the end, so the first entry is the oldest
     * and is the one dropped.
     */
    const val IP_HISTORY_SIZE = 5

    const val ROTATION_FULL = 1

    const val ROTATION_LANDSCAPE = 2

    const val ROTATION_LANDSCAPE_BOTH = 3

    const val ROTATION_LANDSCAPE_REVERSED = 6

    const val ROTATION_PORTRAIT = 4

    const val ROTATION_PORTRAIT_REVERSE = 5

    const val SECURITY_CODE_LENGHT = 12

    fun addIpToHistory(context: Context?, newIpAddress: String?){

        if(newIpAddress == null || newIpAddress.isEmpty() || !newIpAddress.contains("."))
            return

        if(newIpAddress.length < 7)
            return

        if(context == null)
            return

        val ipRange = newIpAddress.substring(0, newIpAddress.lastIndexOf("."))
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val ipList = getIpHistory(context, ipRange)

        // Search list if we have that ip already
        for(ip in ipList){
            // An address already stored, compared ignoring case, leaves the list as it is rather
            // than moving it to the end.
            if(ip.equals(newIpAddress, ignoreCase = true))
                return
        }

        ipList.add(newIpAddress)

        var trimmedList = ipList
        if(ipList.size > IP_HISTORY_SIZE){
            trimmedList = ArrayList(ipList.drop(1))
        }

        sharedPreferences.edit().putString("ipHistoryString-$ipRange", TextUtils.join(IP_ADDRESS_JOINER, trimmedList)).apply()
    }

    /**
     * Returns one range's saved addresses in insertion order. Limit 0 means the split returns all
     * parts.
     */
    fun getIpHistory(context: Context?, ipRange: String): ArrayList<String> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ipsString = sharedPreferences.getString("ipHistoryString-$ipRange", "")
        val regex = Regex(IP_ADDRESS_SPLITTER)

        return ArrayList(regex.split(ipsString!!, 0))
    }

    fun isAppRated(context: Context?): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getBoolean("isRated", false)
    }

    /**
     * Counts the calls that fall on a new day value and stores that value. Date.year counts from
     * 1900, month is 0-based and date is the day of the month, so e.g. 124, 2 and 3 are stored as
     * 1240203.
     */
    fun getDaysUsed(context: Context?): Int {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var daysUsed = sharedPreferences.getInt("daysUsed", 0)
        val currentDate = Date()
        val currentDateInt = currentDate.year * 10000 + currentDate.month * 100 + currentDate.date

        // Only a new day value counts. A stored count of 3 with lastDayUsed 1240202, read on
        // 1240203, returns 4 and saves both values; a later call that day returns 4 without
        // writing.
        if(currentDateInt != sharedPreferences.getInt("lastDayUsed", 0)) {
            daysUsed++;
            sharedPreferences.edit().putInt("daysUsed", daysUsed).putInt("lastDayUsed", currentDateInt).apply()
        }

        return daysUsed
    }

    /**
     * Sets only the counter and leaves lastDayUsed, so getDaysUsed returns 5 on the same day and 6
     * on the next new day.
     */
    fun resetDaysUsedToFiveDays(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putInt("daysUsed", 5).apply()
    }

    fun getAppIdCode(context: Context?): String {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var appUniqueIdCode = sharedPreferences.getString("Settings_Connection_AppIdCode", "")!!

        // A stored code of four or more characters is returned unchanged. A shorter one is
        // extended rather than replaced, so AB gains ten random characters to reach
        // SECURITY_CODE_LENGHT.
        if (appUniqueIdCode.trim { it <= ' ' }.isEmpty() || appUniqueIdCode.length < 4){
            val codeChars = arrayOf(
                    "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
                    "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
            )

            // Generate code - that should be unique 
            val randomizer = SecureRandom()

            while(appUniqueIdCode.length < SECURITY_CODE_LENGHT){
                appUniqueIdCode = appUniqueIdCode + codeChars[randomizer.nextInt(35)];
            }

            sharedPreferences.edit().putString("Settings_Connection_AppIdCode", appUniqueIdCode).apply()
        }

        return appUniqueIdCode;
    }

    fun getRotationBehaviour(context: Context?) : Int {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val rotationInfo = sharedPreferences.getString("Settings_rotation_setting", "")

        // Compares the exact stored text. A null, empty or unknown value falls through to
        // ROTATION_FULL.
        when(rotationInfo) {
            "Landscape Both" -> return ROTATION_LANDSCAPE_BOTH;
            "Landscape" -> return ROTATION_LANDSCAPE;
            "Landscape Reversed" -> return ROTATION_LANDSCAPE_REVERSED;
            "Portrait" -> return ROTATION_PORTRAIT;
            "Portrait Reverse" -> return ROTATION_PORTRAIT_REVERSE;
        }

        return ROTATION_FULL;
    }

    fun isNotUserNotifiedOfNewTwoTouchFullscreenMode(context: Context): Boolean {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifiedNewTwoFingerTouch", false)
    }

    fun setUserIsNotifiedOfNewTwoTouchFullScreenMode(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notifiedNewTwoFingerTouch", true).apply()
    }

    fun isDisconnectModeKeepPageCache(context: Context) : Boolean {
        // An unset preference reads as Reconnect, so the result is true only for the exact text
        // Keep Page Cache.
        val disconnectionBehavior = PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_disconnection_behaviour", "Reconnect")
        return disconnectionBehavior == "Keep Page Cache"
    }

    /**
     * Stores the string as given, without checking the JSON. The getter returns [] when nothing or
     * null is stored.
     */
    fun setUserDefinedConnectionProfiles(context: Context, jsonString: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userDefinedConnectionProfiles", jsonString).apply()
    }

    fun getUserDefinedConnectionProfiles(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("userDefinedConnectionProfiles", "[]") ?: "[]"
    }

    fun getLastDateUsed(context: Context): Long {
        return 1
    }

}
