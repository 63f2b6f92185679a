/*
 * Holds the app-wide list of user-defined connection profiles and keeps it in the settings store
 * as a JSON array string. Every change through addProfile or replaceAllProfiles writes the whole
 * list back through save, and load replaces the list from the stored string.
 */
package rils.apps.touchportal.connectionprofiles

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.base.Logger

object ConnectionProfileManager {
    /**
     * Shared mutable list; callers that read it see the changes made by load, addProfile and
     * replaceAllProfiles.
     */
    var profiles: ArrayList<ConnectionProfile> = ArrayList()
    var isLoaded: Boolean = false

    fun initialize(context: Context) {
        load(context)
    }

    fun addProfile(context: Context, newProfile: ConnectionProfile) {
        profiles.add(newProfile)
        save(context)
    }

    fun replaceAllProfiles(context: Context, list: List<ConnectionProfile>)
    {
        profiles.clear()
        profiles.addAll(list)
        save(context)
    }

    /**
     * If parsing fails, profiles read before the failing entry stay in the list and the rest are
     * lost; array entries that are not JSON objects are skipped.
     */
    fun load(context: Context) {
        profiles.clear()
        val json = SettingsUtil.getUserDefinedConnectionProfiles(context)
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val profile = jsonArray[i]
                if (profile is JSONObject) {
                    profiles.add(ConnectionProfile.fromJson(profile.toString()))
                }
            }
        } catch (ex: Exception) {
            Logger.log("Profiles", "Failed loading profiles: ${ex.message}")
        }
    }

    /**
     * Rebuilds the full array from the current list each time, so the stored string always
     * replaces whatever was saved before.
     */
    fun save(context: Context) {
        // Build json string
        val jsonArray = JSONArray()
        for (profile in profiles) jsonArray.put(profile.toJson())

        // Save
        SettingsUtil.setUserDefinedConnectionProfiles(context, jsonArray.toString())
    }
}
