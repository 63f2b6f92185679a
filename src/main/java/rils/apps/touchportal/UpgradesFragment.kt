/*
 * Shows a list of in-app upgrades: a background task downloads a list of SKU identifiers, turns
 * each one InAppManager has details for into a promotional entry, and then appends a fixed set of
 * permanent upgrades. The fragment owns one mutable list that the adapter reads directly, so
 * entries are changed in place and the adapter is told afterwards with notifyDataSetChanged.
 * onCreateView attaches the adapter and starts the download, and onPostExecute rebuilds the whole
 * list on the main thread. Because each rebuild starts by clearing the list, creating the view
 * again replaces entries rather than duplicating them, and a failed download still leaves the
 * permanent upgrades.
 */
package rils.apps.touchportal

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

/**
 * A fragment representing a list of Items.
 */
class UpgradesFragment : Fragment() {

    /**
     * The adapter keeps this same list object, so changes made here appear on screen only after a
     * notify call on upgradesAdapter.
     */
    private val items = mutableListOf<UpgradeInfo>()
    private var upgradesAdapter: UpgradesPurchasesAdapter = UpgradesPurchasesAdapter(items)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_upgrades_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)
                adapter = upgradesAdapter
            }
        }

        loadUpgrades()
        return view
    }

    /**
     * Builds an UpgradeInfo whose price prefers the store's cached SKU details: if skuDetailsMap
     * has an entry for sku, that entry's price replaces the price argument, otherwise the argument
     * is used unchanged. The permanent entries therefore show the store price as soon as details
     * are cached.
     */
    fun createUpgradeInfoObject(sku: String,
                                cat: PromoCat,
                                name: String,
                                shortDesc: String,
                                extendedDesc: String,
                                buttons: Array<Int?>,
                                upgradeType: Int,
                                price: String)
    : UpgradeInfo {
        val skuDetails = InAppManager.skuDetailsMap.get(sku)
        var priceText = price;
        skuDetails?.let {
            priceText = it.price
        }
        return UpgradeInfo(sku, cat, name, shortDesc, extendedDesc, upgradeType, priceText, "", buttons)
    }

    /**
     * Appends and never clears, so a caller must clear items first or the entries repeat; the
     * order of the adds below is their display order after any promo block.
     */
    fun loadPermanentUpgrades() {
        // Without a context, for example when the fragment is detached, nothing is added, because
        // the descriptions come from string resources; the list then holds only the promotional
        // part.
        val ctx = this.context ?: return
        items.add(
            createUpgradeInfoObject("header", PromoCat.HEADER, "Upgrades",
            "These are all Touch Portals Upgrades. Each will enhance your Touch Portal experience!",
            "", arrayOf(
                R.drawable.promo_page_pro_upgrade), UpgradeInfo.UPGRADE_TYPE_DEFAULT, "")
        )

        items.add(
            createUpgradeInfoObject("touchportal_full_version", PromoCat.DEFAULT, "Pro Upgrade",
            ctx.getString(R.string.product_fullversion_desc), ctx.getString(R.string.product_fullversion_desc_long),
                arrayOf(R.drawable.promo_page_pro_upgrade), UpgradeInfo.UPGRADE_TYPE_PRO, "")
        )


        items.add(
            createUpgradeInfoObject("tp_upgrade_multiple_devices", PromoCat.DEFAULT, "Multiple Devices Upgrade",
            ctx.getString(R.string.product_upgrade_multiple_devices_desc), ctx.getString(R.string.product_upgrade_multiple_devices_extended_desc),
                arrayOf(R.drawable.promo_page_upgrade_multiple_devices, 1), UpgradeInfo.UPGRADE_TYPE_DEFAULT, "")
        )

        ///////////////////////////// Add Graphics Upgrades ///////////////////////

        items.add(
            createUpgradeInfoObject("tp_graphics_upgrade_icon_editor", PromoCat.DEFAULT, "Icon Editor Graphics Upgrade",
                ctx.getString(R.string.product_graphics_upgrade_iconeditor_desc),
                ctx.getString(R.string.product_graphics_upgrade_iconeditor_extended_desc),
                arrayOf(R.drawable.promo_page_icon_editor_gu, 1), UpgradeInfo.UPGRADE_TYPE_GU, "")
        )

        items.add(
            createUpgradeInfoObject("tp_graphics_upgrade_edge", PromoCat.DEFAULT, "Edges Graphics Upgrade",
                ctx.getString(R.string.product_graphics_upgrade_edge_desc),
                ctx.getString(R.string.product_graphics_upgrade_edge_extended_desc),
                arrayOf(R.drawable.promo_page_edge_gu, 1), UpgradeInfo.UPGRADE_TYPE_GU, "")
        )

        items.add(
            createUpgradeInfoObject("tp_graphics_upgrade_rgb", PromoCat.DEFAULT, "RGB Graphics Upgrade",
                ctx.getString(R.string.product_rgb_desc),
                "",
                arrayOf(R.drawable.promo_page_rgb_gu, 1), UpgradeInfo.UPGRADE_TYPE_GU, "")
        )

        items.add(
            createUpgradeInfoObject("tp_graphics_upgrade_retro_scifi", PromoCat.DEFAULT, "Retro Sci-Fi Graphics Upgrade",
                ctx.getString(R.string.product_retro_lc_short_desc),
                ctx.getString(R.string.product_retro_lc_extended_desc),
                arrayOf(R.drawable.promo_page_retro_scifi_gu), UpgradeInfo.UPGRADE_TYPE_GU, "")
        )
    }

    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    fun loadUpgrades() {
        RemoteItemsLoader().execute("https://www.app-vendor.example/updates/inapp/current_available_inapps.txt")
    }

    /**
     * Inner so it can reach items, upgradesAdapter and createUpgradeInfoObject of the fragment;
     * doInBackground runs off the main thread and onPostExecute runs back on it.
     */
    private inner class RemoteItemsLoader : AsyncTask<String?, Void?, List<UpgradeInfo>>() {
        override fun doInBackground(vararg urls: String?): List<UpgradeInfo> {
            if (urls.isEmpty()) {
                return listOf()
            }
            // Reads the whole response and drops blank lines, so each remaining line is taken as
            // one SKU; use closes the reader even when reading fails.
            val inapps = try {
                BufferedReader(InputStreamReader(URL(urls[0]).openConnection().getInputStream())).use { br ->
                    br.useLines { lines ->
                        lines.filter { line -> !line.isBlank() }.toList()
                    }
                }
            } catch (e: Exception) {
                // Any network or read failure yields an empty list, which onPostExecute treats as
                // no promotions rather than as an error.
                e.printStackTrace()
                return listOf()
            }

            try {
                return inapps.filter { !it.isBlank() }.map {
                    // SKUs for which the manager returns no details map to null and are removed by
                    // filterNotNull, so unknown SKUs silently drop out. Titles lose the bracketed
                    // app name and descriptions lose their line breaks before display.
                    InAppManager.retrieveSkuDetails(it)?.let { details ->
                        createUpgradeInfoObject(details.sku,
                            PromoCat.PROMO,
                            details.title.replace("(Touch Portal)", ""),
                            details.description.replace("\n", ""),
                            "",
                            arrayOf(),
                            UpgradeInfo.UPGRADE_TYPE_PACK,
                            details.price)
                    }
                }.toList().filterNotNull()
            } catch (e: Exception) {
                e.printStackTrace()
                return listOf()
            }
        }

        override fun onPostExecute(result: List<UpgradeInfo>) {
            // The section header is added only when at least one promo resolved: a file listing
            // three SKUs, none of which resolve, shows the permanent list alone.
            items.clear()
            if (result.isNotEmpty()) { // there are promo items
                items.add(
                    createUpgradeInfoObject("header", PromoCat.HEADER, "Promotional Value Packs",
                        "These value packs are only available for a limited amount of time. Do not miss out!",
                        "", arrayOf(
                            R.drawable.promo_page_pro_upgrade), UpgradeInfo.UPGRADE_TYPE_DEFAULT, "")
                )

                items.addAll(result)
            }
            loadPermanentUpgrades()
            // A single notify after the whole rebuild means the adapter never draws a half-built
            // list.
            upgradesAdapter.notifyDataSetChanged()
        }
    }
}
