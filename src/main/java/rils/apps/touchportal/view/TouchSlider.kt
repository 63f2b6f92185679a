package rils.apps.touchportal.view

/**
 * Orientation values: 0 vertical, 1 horizontal.
 */
const val BAR_ORIENTATION_VERTICAL = 0

const val BAR_ORIENTATION_HORIZONTAL = 1

/**
 * Title location values range from 0 (none) to 3 (center).
 */
const val TITLE_LOCATION_NONE = 0

const val TITLE_LOCATION_TOP = 1

const val TITLE_LOCATION_BOTTOM = 2

const val TITLE_LOCATION_CENTER = 3
