/*
 * Gives each test a freshly started host. @Before wires the library's services into Robolectric's
 * bindService and fetches IFileTransferService; @After takes them down and stops the HTTP server.
 * Subclasses use idle and waitFor to let the main looper deliver callbacks while transfers run on
 * other threads. They use url and serve to point transfers at MockWebServer. Recorder and
 * MultiRecorder keep callbacks as short strings for comparison.
 */
package tv.athena.filetransfer

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.core.axis.Axis
import tv.athena.core.axis.AxisLifecycle
import tv.athena.filetransfer.api.IFileTransferCallback
import tv.athena.filetransfer.api.IFileTransferService
import tv.athena.filetransfer.api.IMultipleFileTransferCallback
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.service.FileTransferProcess
import tv.athena.filetransfer.impl.service.ForegroundAssistService
import tv.athena.util.RuntimeInfo

/**
 * Does the host's part, as the example does: the app's context, the services that bindService hands
 * back, and the library from Axis. A local HTTP peer serves the transfers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TransferHostTest {
    protected lateinit var app: Application
    protected lateinit var process: FileTransferProcess
    protected lateinit var service: IFileTransferService
    /**
     * A new server for each test instance; url() starts it on first use.
     */
    protected val server = MockWebServer()

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        RuntimeInfo.sAppContext = app
        // A plain unbind, as in stopHost, then does not report a lost service; tests that want
        // that report make the call themselves.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        register(Intent(app, ForegroundAssistService::class.java), Robolectric.setupService(ForegroundAssistService::class.java))
        // Kept in a field so tests can call onBind and onDestroy on it and check its foreground
        // state.
        process = Robolectric.setupService(FileTransferProcess::class.java)
        register(Intent(app, FileTransferProcess::class.java).setAction(MessageDef.SERVICE_ACTION)
            .addCategory(Intent.CATEGORY_DEFAULT), process)
        service = Axis.getService(IFileTransferService::class.java)!!
        // Axis keeps the service for the JVM's life and started it once; each later test is a new app start.
        if (started) (service as AxisLifecycle).init()
        started = true
        // Lets the bind, and anything the library posted while starting, run on the main looper.
        idle()
    }

    @After
    fun stopHost() {
        (service as AxisLifecycle).unInit()
        process.onDestroy()
        server.shutdown()
    }

    private fun register(intent: Intent, service: Service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    /**
     * Runs the main-looper tasks that fall due within the next 10 ms.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /**
     * Fails the test if done is still false after 20 seconds by SystemClock. Each round sleeps 10
     * ms for the worker threads, then idles the looper so their posted callbacks run.
     */
    protected fun waitFor(what: String, done: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", SystemClock.uptimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    protected fun url(path: String) = server.url(path).toString()

    /**
     * A pattern with no short repeat, so a byte range written at the wrong offset shows up: index
     * 9 gives 9 × 31 % 251 = 28.
     */
    protected fun bytes(size: Int) = ByteArray(size) { (it * 31 % 251).toByte() }

    /**
     * Serves [body] at every path, from the Range offset with a 206 when one is asked; /missing… answers 404,
     * and /cut… drops the connection halfway through the body.
     * A throttled body takes about a second for each 20 KB.
     */
    protected fun serve(body: ByteArray, throttled: Boolean = false) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.startsWith("/missing")) return MockResponse().setResponseCode(404)
                // "bytes=1000-" gives from = 1000 and a 206 carrying the last size − 1000 bytes.
                // No Range gives 0, a 200 and the whole body. from equal to the size yields an
                // empty body.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                return MockResponse().setResponseCode(if (from > 0) 206 else 200)
                    .setBody(Buffer().write(body, from, body.size - from))
                    .apply { if (throttled) throttleBody(2048, 100, TimeUnit.MILLISECONDS) }
                    .apply { if (request.path!!.startsWith("/cut")) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }
            }
        }
    }

    companion object {
        /**
         * Static, so it outlives each test instance; it is false only for the first test in this
         * JVM.
         */
        private var started = false
    }
}

/**
 * Keeps callback events as short strings. A failure keeps only its code, so tests compare codes
 * and not messages.
 */
class Recorder : IFileTransferCallback {
    val events = ArrayList<String>()

    override fun onComplete(jsonString: String) {
        events += "complete $jsonString"
    }

    override fun onFailure(errorCode: Int, errorInfo: String) {
        events += "failure $errorCode"
    }

    override fun onProgressChange(progress: Int) {
        events += "progress $progress"
    }

    override fun onPaused() {
        events += "paused"
    }

    override fun onCanceled() {
        events += "canceled"
    }
}

/**
 * Records group callbacks like Recorder does, but leaves progress out, so the event lists hold
 * only results.
 */
class MultiRecorder : IMultipleFileTransferCallback {
    val events = ArrayList<String>()

    override fun onSingleComplete(url: String, filePath: String) {
        events += "single-complete $url"
    }

    override fun onSingleFail(url: String, errorCode: Int, errorInfo: String) {
        events += "single-fail $url $errorCode"
    }

    override fun onComplete(success: Boolean, urls: List<String>) {
        events += "complete $success $urls"
    }

    override fun onSingleProgressChange(url: String, progress: Int) {
    }
}
