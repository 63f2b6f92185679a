package rils.apps.touchportal.base

import rils.apps.touchportal.R

/**
 * Resource ids used as view tag keys for a button's grid position and control id.
 */
const val TAG_BUTTON_GRID_X = R.id.gridButtonX

const val TAG_BUTTON_GRID_Y = R.id.gridButtonY

const val TAG_CONTROL_ID = R.id.gridButtonId
