/*
 * Describes one purchasable upgrade so it can be displayed, and lets it travel between Android
 * components as a Parcelable. The constructor that takes a Parcel must read fields in exactly the
 * order writeToParcel writes them.
 */
package rils.apps.touchportal.inapp

import android.os.Parcel
import android.os.Parcelable

import rils.apps.touchportal.PromoCat

data class UpgradeInfo(
    val sku: String,
    val cat: PromoCat,
    val name: String,
    val desc: String,
    val desc2: String,
    val upgradeType: Int,
    val price: String,
    val youtubeUrl: String,
    val imageArray: Array<Int?>

) : Parcelable {
    companion object {


        /**
         * Values used for upgradeType.
         */
        val UPGRADE_TYPE_PRO = 1
        val UPGRADE_TYPE_GU = 2
        val UPGRADE_TYPE_DEFAULT = 3
        val UPGRADE_TYPE_PACK = 4

        @JvmField
        val CREATOR: Parcelable.Creator<UpgradeInfo> = object : Parcelable.Creator<UpgradeInfo> {
            override fun createFromParcel(parcel: Parcel): UpgradeInfo {
                return UpgradeInfo(parcel)
            }

            override fun newArray(size: Int): Array<UpgradeInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The category is restored by enum name, and the image array is rebuilt by reading a count and
     * then that many ints.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        PromoCat.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        Array<Int?>(parcel.readInt()) { parcel.readInt() }

    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sku)
        // Written as the enum name so that PromoCat.valueOf can restore it, so the name must match
        // an existing constant.
        parcel.writeString(cat.name)
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(desc2)
        parcel.writeInt(upgradeType)
        parcel.writeString(price)
        parcel.writeString(youtubeUrl)
        // The size is written first so the reader knows how many ints follow. A null entry in
        // imageArray throws during the loop.
        parcel.writeInt(imageArray.size)
        for(i in imageArray)
        {
            parcel.writeInt(i!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
