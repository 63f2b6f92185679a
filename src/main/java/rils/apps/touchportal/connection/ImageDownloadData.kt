/*
 * Describes an image to fetch: its kind (TYPE_BUTTON by default, or TYPE_PAGE_BACKGROUND), its
 * name and its Point location.
 */
package rils.apps.touchportal.connection

import android.graphics.Point

const val TYPE_BUTTON: Int = 1
const val TYPE_PAGE_BACKGROUND: Int = 2

data class ImageDownloadData(
    val type: Int = TYPE_BUTTON,
    val name: String,
    val location: Point
)
