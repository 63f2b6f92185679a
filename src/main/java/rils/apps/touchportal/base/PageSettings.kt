/*
 * Immutable value holder for a page's grid size, spacing and button layout flags.
 */
package rils.apps.touchportal.base

data class PageSettings(val colums: Int, val rows: Int, val margin: Float, val buttonSpacing: Float, val isGroupedButtons: Boolean, val isButtonsMaximized: Boolean)
