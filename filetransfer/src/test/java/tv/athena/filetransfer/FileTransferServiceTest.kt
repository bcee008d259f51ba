/*
 * Exercises the file-transfer service end to end through the host that TransferHostTest sets up.
 * Each test calls IFileTransferService with URLs on the local MockWebServer and records callbacks
 * in a Recorder or MultiRecorder. It polls with waitFor until the expected event arrives. It then
 * checks the files left in the temporary folder, the requests the server saw, and Robolectric's
 * view of wake locks, foreground state and bindings. Tests that must catch a transfer midway serve
 * a throttled body, so there is time to pause or cancel it.
 */
package tv.athena.filetransfer

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import tv.athena.core.axis.Axis
import tv.athena.core.axis.AxisLifecycle
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.ErrorCode
import tv.athena.filetransfer.api.IFileTransferService
import tv.athena.filetransfer.api.Multipart
import tv.athena.filetransfer.api.Prioritylevel
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.service.FileTransferProcess

class FileTransferServiceTest : TransferHostTest() {

    /**
     * This is the test's own temporary folder, read only after the rule has created it.
     */
    private val dir get() = tmp.root.path

    /**
     * Starts a download of the server path into dir and returns the recorder that its callbacks
     * land in.
     */
    private fun download(path: String, name: String, resume: Boolean = false): Recorder {
        return Recorder().also { service.downloadFile(DownloadInfo(url(path), dir, name, resume), it) }
    }

    @Test
    fun registrationBindsTheTransferServiceThatAnswersHeartbeats() {
        // Axis hands back the same instance on each fetch, and registration leaves exactly one
        // bound connection.
        assertSame(service, Axis.getService(IFileTransferService::class.java))
        val connection = shadowOf(app).boundServiceConnections.single()

        val replies = ArrayList<Int>()
        // Replies arrive through the main looper, so idle() below is what delivers them; each
        // reply records the status from its bundle.
        val client = Messenger(Handler(Looper.getMainLooper()) { replies += it.data.getInt(MessageDef.BUNDLE_RESPOND_KEY_STATUS); true })
        val intent = Intent(app, FileTransferProcess::class.java)
        Messenger(process.onBind(intent)).send(Message.obtain(null, MessageDef.HEART).apply { replyTo = client })
        idle()
        assertEquals(MessageDef.HEART, replies.first())
        // a client that died before the answer costs the service nothing
        val gone = Messenger(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        Messenger(process.onBind(intent)).send(Message.obtain(null, MessageDef.HEART).apply { replyTo = gone })
        idle()

        (service as AxisLifecycle).unInit()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertTrue(connection in shadowOf(app).unboundServiceConnections)
        // the system destroys the unbound service, and its heartbeat stops with it
        process.onDestroy()
        // java.util.Timer threads are named Timer-n; after onDestroy each one gets a second to
        // end.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.forEach { it.join(1000); assertFalse(it.isAlive) }
    }

    @Test
    fun downloadWritesTheFileAndReportsFailures() {
        // 5 × 2048 + 100 = 10,340 bytes, a size that is not a multiple of 2048.
        val body = bytes(5 * 2048 + 100)
        serve(body)
        val first = download("/file.bin", "file.bin")
        // Asking for the same URL while the first download runs is refused at once with EXITED,
        // and the first download carries on.
        val again = download("/file.bin", "file.bin")
        assertEquals(listOf("failure ${ErrorCode.EXITED}"), again.events)
        waitFor("the download") { first.events.lastOrNull()?.startsWith("complete") == true }
        // The last progress is 100, sent before complete, and complete carries the final path;
        // afterwards no .tmp file is left.
        assertEquals(listOf("progress 100", "complete $dir/file.bin"), first.events.takeLast(2))
        assertArrayEquals(body, File(dir, "file.bin").readBytes())
        assertFalse(File(dir, "file.bin.tmp").exists())

        val missing = download("/missing", "missing.bin")
        // Port 1 on localhost normally refuses connections, so this fails before any HTTP status.
        // Both a 404 and a refused connection map to TRANSFER_FAIL.
        val refused = Recorder().also { service.downloadFile(DownloadInfo("http://localhost:1/x", dir, "x"), it) }
        waitFor("the failures") { missing.events.isNotEmpty() && refused.events.isNotEmpty() }
        assertEquals(listOf("failure ${ErrorCode.TRANSFER_FAIL}"), missing.events)
        assertEquals(listOf("failure ${ErrorCode.TRANSFER_FAIL}"), refused.events)
    }

    @Test
    fun resumableDownloadAsksForTheRestOfTheTempFile() {
        // 3 × 2048 = 6144 bytes. The temp file holds the first 1000, so the request asks for
        // bytes=1000-, the server's 206 sends the other 5144, and the finished file must equal the
        // whole body.
        val body = bytes(3 * 2048)
        serve(body)
        File(dir, "r.bin.tmp").writeBytes(body.copyOf(1000))
        val rest = download("/r.bin", "r.bin", resume = true)
        waitFor("the download") { rest.events.lastOrNull()?.startsWith("complete") == true }
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(body, File(dir, "r.bin").readBytes())

        // a temp file that already holds every byte gets an empty answer and is done
        File(dir, "whole.bin.tmp").writeBytes(body)
        // With all 6144 bytes present the Range is bytes=6144-, serve answers 206 with an empty
        // body, and only complete is reported, with no progress event.
        val whole = download("/whole.bin", "whole.bin", resume = true)
        waitFor("the download") { whole.events.isNotEmpty() }
        assertEquals(listOf("complete $dir/whole.bin"), whole.events)
        assertArrayEquals(body, File(dir, "whole.bin").readBytes())
    }

    @Test
    fun failedDownloadsFreeTheirSlotsAndLeaveNoFile() {
        serve(bytes(8 * 2048))
        // five plain and five resumable downloads that fail would hold every slot
        val failed = (1..10).map { download("/missing$it", "m$it", resume = it > 5) } +
            download("/cut", "cut.bin") + download("/cut2", "cut2.bin", resume = true)
        waitFor("the failures") { failed.all { it.events.lastOrNull()?.startsWith("failure") == true } }
        // A download broken midway leaves no final file under its name.
        assertFalse(File(dir, "cut.bin").exists())
        assertFalse(File(dir, "cut2.bin").exists())
        // This download can complete only if all twelve failures released their slots.
        val next = download("/next", "next.bin")
        waitFor("a free slot") { next.events.lastOrNull()?.startsWith("complete") == true }
    }

    /**
     * Waits for the first event so the transfer is running when pause is sent.
     */
    private fun startThenPause(name: String, resume: Boolean): Recorder {
        val started = download("/$name", name, resume)
        waitFor("progress") { started.events.isNotEmpty() }
        service.pause(url("/$name"))
        return started
    }

    @Test
    fun pauseThenContinueFinishesFromTheTempFile() {
        // 81,920 bytes, throttled to 2048 per 100 ms, take about four seconds, which leaves time
        // to pause midway.
        val body = bytes(40 * 2048)
        serve(body, throttled = true)
        val paused = startThenPause("p.bin", resume = true)
        waitFor("the pause") { "paused" in paused.events }
        val kept = File(dir, "p.bin.tmp").length()
        // Pausing keeps a partial temp file, neither empty nor the whole body.
        assertTrue(kept in 1 until body.size)

        // Serving unthrottled from here on lets the continuation finish quickly.
        serve(body)
        val continued = Recorder()
        service.continuing(url("/p.bin"), continued)
        waitFor("the rest") { continued.events.lastOrNull()?.startsWith("complete") == true }
        // The first recorded request is the paused one. The second, the continuation, must start
        // at exactly the kept length.
        assertEquals("bytes=$kept-", server.run { takeRequest(); takeRequest() }.getHeader("Range"))
        assertArrayEquals(body, File(dir, "p.bin").readBytes())
    }

    @Test
    fun pauseCancelsWhatCannotResumeAndContinueNeedsAKnownTask() {
        serve(bytes(40 * 2048), throttled = true)
        // Without resume a pause cannot keep progress, so the transfer reports canceled and never
        // paused.
        val plain = startThenPause("plain.bin", resume = false)
        waitFor("the cancel") { "canceled" in plain.events }
        assertFalse("paused" in plain.events)

        val unknown = Recorder()
        // A URL the service never started has nothing to continue and fails with TRANSFER_FAIL.
        service.continuing(url("/unknown"), unknown)
        waitFor("the failure") { unknown.events.isNotEmpty() }
        assertEquals(listOf("failure ${ErrorCode.TRANSFER_FAIL}"), unknown.events)
    }

    @Test
    fun cancelDeletesTheTempFileAndReleasesTheWakeLockAndForeground() {
        serve(bytes(40 * 2048), throttled = true)
        val running = download("/c.bin", "c.bin")
        waitFor("progress") { running.events.isNotEmpty() }
        assertTrue(File(dir, "c.bin.tmp").exists())
        // While running, a download holds a wake lock and keeps the transfer process in the
        // foreground.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(shadowOf(process).isForegroundStopped)

        // Cancel must undo all three: the temp file, the wake lock and the foreground state.
        service.cancel(url("/c.bin"))
        waitFor("the cancel") { "canceled" in running.events }
        assertFalse(File(dir, "c.bin.tmp").exists())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(process).isForegroundStopped)

        // An upload holds the wake lock too. Waiting for the lock shows the upload has started,
        // and cancelling it must release the lock.
        val upload = Recorder()
        service.uploadFile(UploadInfo(url("/u"), arrayListOf(Multipart(tmp.newFile("u.txt").path))), upload)
        waitFor("the upload") { ShadowPowerManager.getLatestWakeLock().isHeld }
        service.cancel(url("/u"))
        waitFor("the cancel") { "canceled" in upload.events }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun uploadPostsTheFilesWithParamsAndHeaders() {
        // Queued responses are served in order: the first upload gets 200 with a JSON body, the
        // second gets 500.
        server.enqueue(MockResponse().setBody("{\"id\":7}"))
        server.enqueue(MockResponse().setResponseCode(500))
        val first = tmp.newFile("a.txt").apply { writeText("first file") }
        val second = tmp.newFile("b.txt").apply { writeText("second file") }
        // The first part gives a file name, content type and field name explicitly. The second
        // gives only a path, and the filename="b.txt" check shows its file name is taken from that
        // path.
        val files = arrayListOf(Multipart(first.path, "a.txt", "text/plain", "doc"), Multipart(second.path))
        val uploaded = Recorder()
        service.uploadFile(UploadInfo(url("/up"), files, hashMapOf("user" to "u1"), hashMapOf("X-Token" to "t1")), uploaded)
        waitFor("the upload") { uploaded.events.lastOrNull()?.startsWith("complete") == true }
        assertEquals(listOf("progress 100", "complete {\"id\":7}"), uploaded.events.takeLast(2))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("t1", request.getHeader("X-Token"))
        val sent = request.body.readUtf8()
        // Each expected piece is checked as a substring of the multipart body, so part order and
        // boundaries do not matter.
        listOf("name=\"doc\"; filename=\"a.txt\"", "first file", "filename=\"b.txt\"", "second file", "name=\"user\"", "u1")
            .forEach { assertTrue(it, it in sent) }

        val refused = Recorder()
        service.uploadFile(UploadInfo(url("/up"), arrayListOf(Multipart(first.path))), refused)
        waitFor("the failure") { refused.events.lastOrNull()?.startsWith("failure") == true }
        // A 500 is outside 2xx, so the upload fails with TRANSFER_FAIL.
        assertEquals("failure ${ErrorCode.TRANSFER_FAIL}", refused.events.last())
    }

    @Test
    fun severalDownloadsReportEachAndThenTheGroup() {
        // /a and /b serve 3000 bytes; /missing answers 404.
        serve(bytes(3000))
        val group = MultiRecorder()
        val urls = listOf(url("/a"), url("/missing"), url("/b"))
        service.downloadMultipleFiles(urls.map { DownloadInfo(it, dir, it.substringAfterLast('/')) }, group)
        waitFor("the group") { group.events.any { it.startsWith("complete") } }
        // Single events may come in any order, so all but the last are compared as a set. The
        // group's complete comes last, with success false and only the failed URL listed.
        assertEquals(setOf("single-complete ${urls[0]}", "single-complete ${urls[2]}",
            "single-fail ${urls[1]} ${ErrorCode.TRANSFER_FAIL}"), group.events.dropLast(1).toSet())
        assertEquals("complete false [${urls[1]}]", group.events.last())
    }

    @Test
    fun queuedDownloadsStartByPriorityWhenASlotFrees() {
        // Records each path when its request reaches the server; /hold requests block there until
        // gate gives a permit.
        val order = CopyOnWriteArrayList<String>()
        val gate = Semaphore(0)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                order += request.path!!
                if (request.path!!.startsWith("/hold")) gate.acquire()
                return MockResponse().setBody("x")
            }
        }
        (1..5).forEach { download("/hold$it", "hold$it") }
        waitFor("five running") { order.size == 5 }
        listOf("low" to Prioritylevel.LOW, "middle" to Prioritylevel.MIDDLE, "high" to Prioritylevel.HIGH).forEach {
            service.downloadFile(DownloadInfo(url("/${it.first}"), dir, it.first, false, it.second), Recorder())
        }
        // Lets the three queued downloads reach the service before the first slot frees.
        idle()
        // One permit lets one /hold finish. The freed slot then runs high, middle and low one
        // after another, since none of them blocks, which brings the count to 8.
        gate.release()
        waitFor("the queue") { order.size == 8 }
        assertEquals(listOf("/high", "/middle", "/low"), order.drop(5))
        // Releases the four /hold requests still blocked, so the server can shut down.
        gate.release(4)
    }

    @Test
    fun lostTransferServiceTimesOutPendingCallbacksAndBindsAgain() {
        // Throttled so the download is still running when the connection drops.
        serve(bytes(40 * 2048), throttled = true)
        val pending = download("/t.bin", "t.bin")
        waitFor("progress") { pending.events.isNotEmpty() }
        val connection = shadowOf(app).boundServiceConnections.single()
        // Unbinding does not trigger this call in this host, so the test plays the system
        // reporting the process gone.
        connection.onServiceDisconnected(ComponentName(app, FileTransferProcess::class.java))
        // The pending callback receives TIMEOUT during the disconnect call itself, with no looper
        // step in between.
        assertEquals("failure ${ErrorCode.TIMEOUT}", pending.events.last())
        // The same connection is bound again and is the only one.
        assertEquals(listOf(connection), shadowOf(app).boundServiceConnections)
    }
}
