/*
 * Stores one connection profile, a name, IP, port and connection type, and turns it to and from a
 * JSON object whose keys match the property names.
 */
package rils.apps.touchportal.connectionprofiles

import org.json.JSONException
import org.json.JSONObject

data class ConnectionProfile(var name:String,
                   var ip:String,
                   var port: Int,
                   var connectionType:String
) {

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: String): ConnectionProfile {
            val jsonObj = JSONObject(json)

            return ConnectionProfile(
                jsonObj.getString("name"),
                jsonObj.getString("ip"),
                jsonObj.getInt("port"),
                jsonObj.getString("connectionType")
            )
        }
    }

    /**
     * Writes the same keys that fromJson reads, so a saved profile can be read back as is.
     */
    fun toJson(): JSONObject {
        val jsonObject:JSONObject = JSONObject()
        jsonObject.put("name", name)
        jsonObject.put("ip", ip)
        jsonObject.put("port", port)
        jsonObject.put("connectionType", connectionType)
        return jsonObject
    }
    fun toJsonString(): String {
        return toJson().toString()
    }
}
