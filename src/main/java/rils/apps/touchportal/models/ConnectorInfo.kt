package rils.apps.touchportal.models

import org.json.JSONObject

/**
 * Class ConnectorInfo
 */
class ConnectorInfo(
    val id: String,
    val rangeStart: Float, val rangeEnd: Float, val rangeScale: Float,
    /**
     * Get mobile side ID
     *
     * @return the mobile side ID
     */
    val mobileSideId: String,
    /**
     * Get mobile side data
     *
     * @return the mobile side data
     */
    val mobileSideData: JSONObject
)
