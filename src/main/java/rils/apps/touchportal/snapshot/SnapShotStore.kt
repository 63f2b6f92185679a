/*
 * Keeps process-wide page snapshots by name and temporary cell snapshots by y * 100 + x; clear()
 * empties only the page snapshots.
 */
package rils.apps.touchportal.snapshot

import rils.apps.touchportal.base.Logger

object SnapShotStore {
    private val snapshots = HashMap<String, PageSnapShot>()
    private val temporarySnapshots = HashMap<Int, ButtonSnapShot>()
    private var tempButtonSnapShot: ButtonSnapShot? = null

    fun addPageSnapShot(pageName: String, page: PageSnapShot) {
        // Saving under an existing page name replaces that page's earlier snapshot.
        snapshots[pageName] = page
        Logger.log("Snapshots", "Snapshot saved for $pageName")
    }

    fun getButtonSnapShot(pageName: String, x: Int, y: Int): ButtonSnapShot? {
        return snapshots[pageName]?.getButtonSnapshot(x, y)
    }

    fun setTempButtonSnapshot(x: Int, y: Int, buttonSnapShot: ButtonSnapShot) {
        temporarySnapshots[y * 100 + x] = buttonSnapShot
        // Also kept as the latest temporary snapshot, which getTempButtonSnapshot returns for
        // cells that have none of their own.
        tempButtonSnapShot = buttonSnapShot
    }

    // Falls back to the most recently stored temporary snapshot when none exists for this position
    fun getTempButtonSnapshot(x: Int, y: Int): ButtonSnapShot? {
        return temporarySnapshots[y * 100 + x] ?: tempButtonSnapShot
    }

    fun clear() {
        snapshots.clear()
    }
}
