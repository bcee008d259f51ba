/*
 * Carries one download request, made up of a URL, a target path, a file name and two optional
 * flags, and makes it Parcelable so Android can pass it between components. The parcel constructor
 * must read the fields in the same order that writeToParcel writes them.
 */
package tv.athena.filetransfer.api

import android.os.Parcel
import android.os.Parcelable

data class DownloadInfo(
    var url: String,
    var filePath: String,
    var fileName: String,
    var isContinuing :Boolean? =false,
    var priority: Boolean?=false
): Parcelable {
    /**
     * The !! calls throw if a string field was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(filePath)
        parcel.writeString(fileName)
        // writeValue keeps a null flag distinct from false when it is read back.
        parcel.writeValue(isContinuing)
        parcel.writeValue(priority)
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
