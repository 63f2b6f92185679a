/*
 * Displays the upgrade list built by UpgradesFragment, using each item's PromoCat to choose
 * between a header card and a purchase card. The category ordinal serves as the view type, so
 * getItemViewType and onCreateViewHolder must agree, and onBindViewHolder casts the holder on the
 * assumption that it was created for the same category. Purchase cards are styled by whether
 * InAppManager reports the SKU as owned and, if it is not, by category and upgrade type. Tapping a
 * purchase card opens the product details screen with the item attached.
 */
package rils.apps.touchportal

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

/**
 * [RecyclerView.Adapter] that can display a [UpgradeInfo].
 */
class UpgradesPurchasesAdapter(
    private val values: List<UpgradeInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Uses the enum ordinal as the view type; any category other than HEADER, PROMO or DEFAULT
     * makes onCreateViewHolder throw.
     */
    override fun getItemViewType(position: Int): Int {
        return values[position].cat.ordinal
    }

    /**
     * PROMO and DEFAULT share one layout and holder class and differ only in how onBindViewHolder
     * styles them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PromoCat.HEADER.ordinal -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_header_for_upgrades, parent, false)
                HeaderViewHolder(view)
            }
            PromoCat.PROMO.ordinal -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_upgrades, parent, false)
                ViewHolder(view)
            }
            PromoCat.DEFAULT.ordinal -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_upgrades, parent, false)
                ViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = values[position]
        // The casts below hold because the view type was derived from this same item.cat at this
        // position.
        when (item.cat) {
            PromoCat.HEADER -> {
                val holder = holder as HeaderViewHolder
                holder.titleView.text = item.name
                holder.summaryView.text= item.desc
            }

            PromoCat.DEFAULT, PromoCat.PROMO -> {
                val holder = holder as ViewHolder
                // Holders are recycled, so every path below sets the price text, prefix image and
                // background anew; leaving one out would show the previous item's styling.
                holder.titleView.text = item.name
                holder.summaryView.text= item.desc
                // Owned SKUs show "Purchased" on a grey card whatever their category. Only
                // upgradeType 1 and 2 set a prefix image here; other types show none.
                if (InAppManager.isOwningSku(item.sku)) {
                    holder.priceView.text = "Purchased"
                    holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                        R.drawable.card_gradient_grey, null)
                    when (item.upgradeType) {
                        UpgradeInfo.UPGRADE_TYPE_PRO -> {
                            holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                R.drawable.upgrade_pro_prefix, null))
                        }
                        UpgradeInfo.UPGRADE_TYPE_GU -> {
                            holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                R.drawable.upgrade_gu_prefix, null))
                        }
                        else -> holder.prefixView.setImageDrawable(null)
                    }
                } else {
                    // Shows the price stored in the item, which createUpgradeInfoObject has
                    // already taken from the store details when they were cached.
                    holder.priceView.text = item.price

                    // Unowned promotional packs get the gold card and pack prefix whatever their
                    // upgradeType.
                    if (item.cat == PromoCat.PROMO) {
                        holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                            R.drawable.upgrade_promo_pack_prefix, null))

                        holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                            R.drawable.card_gradient_gold, null)
                    } else {
                        // Unowned default items: type 1 gets the pro prefix on blue, type 2 the
                        // graphics prefix on green. Other types get no prefix on the layout's blue.
                        when (item.upgradeType) {
                            UpgradeInfo.UPGRADE_TYPE_PRO -> {
                                holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                    R.drawable.upgrade_pro_prefix, null))

                                holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                    R.drawable.card_gradient_blue, null)
                            }
                            UpgradeInfo.UPGRADE_TYPE_GU -> {
                                holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                    R.drawable.upgrade_gu_prefix, null))

                                holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                    R.drawable.card_gradient_green, null)
                            }
                            else -> {
                                holder.prefixView.setImageDrawable(null)
                                holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources,
                                    R.drawable.card_gradient_blue, null)
                            }
                        }
                    }
                }
                // Header cards get no click listener. The listener is replaced on each bind, so it
                // always refers to the item currently shown.
                holder.backgroundView.setOnClickListener {
                    val intent = Intent(holder.backgroundView.context, InappProductDetailsActivity::class.java)
                    // The whole UpgradeInfo travels as the "upgrade" extra, so UpgradeInfo must be
                    // a type putExtra accepts, such as Parcelable or Serializable.
                    intent.putExtra("upgrade", item)
                    holder.backgroundView.context.startActivity(intent)
                }
            }
            else -> {}
        }
    }

    /**
     * Reads the shared list live, so the count follows the fragment's edits once it notifies.
     */
    override fun getItemCount(): Int = values.size

    /**
     * ViewHolder for items in the RecyclerView.
     *
     * This class holds references to the views within a single item view.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder so that binding only sets their contents; if an id
         * is missing from the layout, assigning the null result to these non-null properties fails
         * when the holder is created.
         */
        val titleView: TextView = view.findViewById(R.id.upgrade_card_title)
        val summaryView: TextView = view.findViewById(R.id.upgrade_card_description)
        val priceView: TextView = view.findViewById(R.id.upgrade_card_purchase)
        val prefixView: ImageView = view.findViewById(R.id.upgrade_card_prefix_image)
        val backgroundView: ConstraintLayout = view.findViewById(R.id.upgrade_card_background)

        /**
         * Appends the description text to the default string so holders can be told apart in logs.
         */
        override fun toString(): String {
            return super.toString() + " '" + summaryView.text + "'"
        }
    }

    /**
     * Holds only a title and summary, so the image id the fragment passes for header items is
     * never shown.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.upgrade_header_card_title)
        val summaryView: TextView = view.findViewById(R.id.upgrade_header_card_description)
    }
}
