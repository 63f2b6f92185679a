/*
 * Holds one app-wide, mutable PageInfo, starting as a default PageInfo().
 */
package rils.apps.touchportal

object CurrentState {
    @JvmStatic
    var pageInfo: PageInfo = PageInfo()
}
