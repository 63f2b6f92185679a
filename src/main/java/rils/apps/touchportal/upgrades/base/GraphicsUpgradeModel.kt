/*
 * Holds one upgrade option's guid, option id and key-to-value data. fromData replaces all three
 * from a JSON array, addData adds or overwrites single entries, and reset sets both ids back to -1
 * and empties the map.
 */
package rils.apps.touchportal.upgrades.base

import org.json.JSONArray

class GraphicsUpgradeModel
{
    var guid = -1
    var optionId = -1
    val data = HashMap<String, Any>()

    fun fromData(guid : Int, optionId: Int, dataArray: JSONArray)
    {
        data.clear()
        this.guid = guid
        this.optionId = optionId
        //read data from each json object in array
        var i = 0
        val length = dataArray.length()
        while (i < length)
        {
            val entry = dataArray.getJSONObject(i)
            if (entry.keys().hasNext())
            {
                // Only the first key the iterator yields is read, and its value is stored as a
                // string; objects with no keys are skipped, and a key repeated across objects
                // keeps its last value.
                val key = entry.keys().next()
                val value = entry.getString(key)
                data[key] = value
            }
            i++
        }
    }

    fun reset()
    {
        guid = -1
        optionId = -1
        data.clear()
    }

    fun addData(key: String, value: Any)
    {
        data[key] = value
    }
}
