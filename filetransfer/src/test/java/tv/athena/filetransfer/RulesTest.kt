/*
 * Checks two rules without a running service. The API types' Parcelable form must carry every
 * field, and a DownloadTaskGroup must report each distinct URL once and then the group. Both tests
 * drive the types directly, with Robolectric supplying a real Parcel.
 */
package tv.athena.filetransfer

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.Multipart
import tv.athena.filetransfer.api.Prioritylevel
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.filetransfer.impl.group.DownloadTaskGroup

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinds to the start, so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun apiTypesSurviveAParcelRoundTrip() {
        // A null resume and a non-default priority must both come back equal.
        val download = DownloadInfo("http://h/f", "/d", "f", null, Prioritylevel.HIGH)
        assertEquals(download, roundTrip(download, DownloadInfo.CREATOR))
        val upload = UploadInfo("http://h/u", arrayListOf(Multipart("/a"), Multipart("/b", "b", "text/plain", "doc")))
        assertEquals(upload, roundTrip(upload, UploadInfo.CREATOR))
        val full = upload.copy(params = hashMapOf("k" to "v"), header = hashMapOf("h" to "x"), priority = Prioritylevel.MIDDLE)
        assertEquals(full, roundTrip(full, UploadInfo.CREATOR))
    }

    @Test
    fun taskGroupWaitsForEachDistinctUrlOnce() {
        val group = MultiRecorder()
        // "a" twice plus "b" make two distinct URLs. The first result for a URL counts and any
        // later one for it is ignored, so the group completes after one result each.
        val tasks = DownloadTaskGroup(listOf("a", "a", "b").map { DownloadInfo(it, "/d", it) }, group)
        tasks.complete("a", "/d/a")
        tasks.fail("a", 3, "a second result")
        assertEquals(listOf("single-complete a"), group.events)
        tasks.fail("b", 3, "failed")
        tasks.complete("b", "/d/b")
        assertEquals(listOf("single-complete a", "single-fail b 3", "complete false [b]"), group.events)
    }
}
