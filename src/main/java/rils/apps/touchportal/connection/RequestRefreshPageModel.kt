/*
 * Holds the current page info and whether the refresh should use a snapshot.
 */
package rils.apps.touchportal.connection

import rils.apps.touchportal.PageInfo

class RequestRefreshPageModel(currentPageInfo: PageInfo, val updateWithSnapshot: Boolean ) {
    val currentPageInfo: PageInfo = currentPageInfo
}
