/*
 * Describes one file part of a multipart upload body and lets it travel in a Parcel; the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package tv.athena.filetransfer.api

import android.os.Parcel
import android.os.Parcelable

data class Multipart(
        val mFile: String,/*content区域文件路径*/
        var mFileName: String? = null,/*content区域文件名称*/
        var mContentType: String? = null,/*文件的contenttype*/
        var mName: String? = null/*content表单的name字段*/
) : Parcelable {
    /**
     * Only mFile is required, so a null first string throws here through the non-null assertion,
     * while the other three strings may come back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mFile)
        parcel.writeString(mFileName)
        parcel.writeString(mContentType)
        parcel.writeString(mName)
    }

    /**
     * Zero says the parcelled data carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Multipart> {
        override fun createFromParcel(parcel: Parcel): Multipart {
            return Multipart(parcel)
        }

        override fun newArray(size: Int): Array<Multipart?> {
            return arrayOfNulls(size)
        }
    }
}
