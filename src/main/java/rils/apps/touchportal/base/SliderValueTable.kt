/*
 * Process-wide map from slider id to its last float value; set overwrites, and get returns null
 * for unknown ids.
 */
package rils.apps.touchportal.base

import java.util.HashMap

object SliderValueTable {

    private val table: HashMap<String, Float> = HashMap()

    fun clear() { table.clear() }

    operator fun set(id: String, value: Float) { table[id] = value }

    fun remove(id: String) { table.remove(id) }

    operator fun get(id: String): Float? { return table[id] }

}
