/*
 * Holds an immutable copy of how one grid cell looks, taken from a button or slider so it can be
 * stored per page and read back later.
 */
package rils.apps.touchportal.snapshot

/**
 * As a data class, snapshots with equal field values compare equal, and copy() can derive edited
 * variants.
 */
data class ButtonSnapShot(val title: String,
                          val textColor: Int,
                          val textPosition: Int,
                          val textAlignment: Int,
                          val textSize: Int,
                          val bgColorStart: Int,
                          val bgColorEnd: Int,
                          val icon: String,
                          val iconAlt: String,
                          val isRounded: Boolean,
                          val isIconStretched: Boolean,
                          val isBgTransparent: Boolean,
                          val backgroundDirection: Int,
                          val textOffset: Int,
                          val textHorizontalOffset: Int,
                          val sliderProgressValue: Float
)
