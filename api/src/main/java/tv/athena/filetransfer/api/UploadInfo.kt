/*
 * Describes one upload request: target url, file parts, optional form params and headers, and a
 * priority, written to and read from a Parcel in one fixed field order.
 */
package tv.athena.filetransfer.api

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import java.util.HashMap

data class UploadInfo (
        var url: String, /*upload url*/
        var multipart: ArrayList<Multipart>,/*arrayList of multipart*/
        var params: HashMap<String, String>? = null, /*upload params*/
        var header: HashMap<String, String>? = null, /*upload header*/
        var priority: Int = Prioritylevel.LOW): Parcelable{
    /**
     * Reads url, parts, params, header and priority in writeToParcel's order; the parts list is
     * filled into a fresh ArrayList using Multipart's class loader so each part can be rebuilt.
     */
    constructor(parcel : Parcel) : this(
    parcel.readString()!!,
    ArrayList<Multipart>().apply {
        parcel.readList(this, Multipart::class.java.classLoader)
    },
    parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>,
    parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>,
    parcel.readInt()){

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with (parcel){
            writeString(url)
            writeList(multipart)
            writeMap(params)
            writeMap(header)
            writeInt(priority)
        }
    }

    /**
     * Zero says the parcelled data carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UploadInfo> {
        override fun createFromParcel(parcel: Parcel): UploadInfo {
            return UploadInfo(parcel)
        }

        override fun newArray(size: Int): Array<UploadInfo?> {
            return arrayOfNulls(size)
        }
    }

}
