package rils.apps.touchportal.connection

/**
 * Transport codes. WiFi and USB must keep distinct values.
 */
const val CONNECTION_VIA_WIFI: Int = 1
const val CONNECTION_VIA_USB: Int = 2
