package tv.athena.filetransfer.api

import android.os.Parcel
import android.os.Parcelable

/**
 * file download Info
 * [url]：download url
 * [filePath]: before the file download successful local path
 * [fileName]: after the file download successful local file name
 * [isContinuing]: if download cancel/error:
 *      true: continue download.
 *      false: don't continue.
 *      null: default false and don't continue
 */

data class DownloadInfo (
        var url: String,
        var filePath:String,
        var fileName:String,
        var isContinuing:Boolean? = false, //default value false
        var priority: Int = Prioritylevel.LOW) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them; any change must be made in both
     * places. A null string field throws here.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(filePath)
        parcel.writeString(fileName)
        // writeValue keeps a null isContinuing as null, which writeInt or writeByte could not;
        // readValue restores it.
        parcel.writeValue(isContinuing)
        parcel.writeInt(priority)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DownloadInfo> {
        override fun createFromParcel(parcel: Parcel): DownloadInfo {
            return DownloadInfo(parcel)
        }

        override fun newArray(size: Int): Array<DownloadInfo?> {
            return arrayOfNulls(size)
        }
    }
}
