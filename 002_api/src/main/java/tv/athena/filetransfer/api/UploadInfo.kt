/*
 * Carries an upload request, made up of a URL, a list of Multipart parts and optional form
 * parameters and headers, and makes it Parcelable for passing between Android components. The
 * parcel constructor reads the fields in the order writeToParcel writes them: URL, part list,
 * params map, then header map.
 */
package tv.athena.filetransfer.api

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList
import java.util.HashMap

data class UploadInfo (

    var url: String,
    var multipart:ArrayList<Multipart>,
    var params: HashMap<String,String>?=null,
    var header: HashMap<String,String>?=null

):Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        ArrayList<Multipart>().apply {
            // readList fills the new empty list, using Multipart's class loader to rebuild each
            // part.
            parcel.readList(this,Multipart::class.java.classLoader)
        },
        parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>,
        parcel.readHashMap(HashMap::class.java.classLoader) as? HashMap<String, String>

    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeList(multipart)
        parcel.writeMap(params)
        parcel.writeMap(header)
    }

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
