/*
 * Runs the file-transfer library inside a Robolectric test so it can be driven from a console
 * without a device. The single test binds the library's two services by hand and fetches
 * IFileTransferService from Axis. It then loops: a daemon thread feeds stdin lines into a queue,
 * and the test thread takes one line at a time and turns it into a service call. After each line
 * the test thread advances the main looper, so the library's posted callbacks run and print
 * through Printer or MultiPrinter. Only reading input happens off the test thread; every service
 * call and looper step happens on it.
 */
package tv.athena.filetransfer.example

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.core.axis.Axis
import tv.athena.core.axis.AxisLifecycle
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.IFileTransferCallback
import tv.athena.filetransfer.api.IFileTransferService
import tv.athena.filetransfer.api.IMultipleFileTransferCallback
import tv.athena.filetransfer.api.Multipart
import tv.athena.filetransfer.api.Prioritylevel
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.service.FileTransferProcess
import tv.athena.filetransfer.impl.service.ForegroundAssistService
import tv.athena.util.RuntimeInfo

/**
 * Printed at start and after any line that command rejects; square brackets mark optional words
 * and the ellipses mark words that may repeat.
 */
private const val USAGE = "usage: download URL DIR NAME [resume] [low|middle|high] | upload URL FILE... [key=value...] " +
    "[header:Name=value...] | multi DIR URL... | pause URL | continue URL | cancel URL | quit"

/**
 * The host app under Robolectric: it starts Android, lets the library's services be bound, and drives
 * IFileTransferService from typed commands.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Set before anything from the library is fetched, so the context is in place when the
        // service below starts.
        RuntimeInfo.sAppContext = app
        // The system's part of bindService: create the services and hand back their own binders.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Each registration pairs an intent with the binder that the service's own onBind returns
        // for it, so a later bindService with that intent connects straight to that binder.
        register(app, Intent(app, ForegroundAssistService::class.java),
            Robolectric.setupService(ForegroundAssistService::class.java))
        register(app, Intent(app, FileTransferProcess::class.java).setAction(MessageDef.SERVICE_ACTION)
            .addCategory(Intent.CATEGORY_DEFAULT), Robolectric.setupService(FileTransferProcess::class.java))
        // The !! makes the host fail here, before any command, if Axis has no transfer service.
        val service = Axis.getService(IFileTransferService::class.java)!!

        println(USAGE)
        // The queue hands lines from the blocking reader thread to the test thread, which alone
        // touches the service and the looper.
        val lines = LinkedBlockingQueue<String>()
        // The thread is a daemon so a reader blocked in readLine cannot keep the JVM alive. At end
        // of input it queues quit, so the loop still shuts down.
        Thread {
            generateSequence(::readLine).forEach { lines.put(it) }
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        while (true) {
            // Polling with a 20 ms timeout instead of blocking keeps the looper advancing while no
            // one types; a null line means nothing arrived.
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == "quit") {
                (service as AxisLifecycle).unInit()
                return
            }
            if (line != null && !command(service, line.trim().split(Regex("\\s+")))) {
                println(USAGE)
            }
            // Advances the main looper by 20 ms each round, so messages the library posted to it
            // are delivered, including the callbacks that print results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun register(app: Application, intent: Intent, service: android.app.Service) {
        // Hands Robolectric the binder the service returns from onBind, in place of the system
        // binding that component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    /**
     * Returns false when the words fit no command or the argument count is wrong, which makes the
     * caller print usage; true means the call was handed to the service.
     */
    private fun command(service: IFileTransferService, args: List<String>): Boolean {
        val rest = args.drop(1)
        when (args[0]) {
            "download" -> {
                if (rest.size < 3) return false
                // Only the last word is read for the priority, so it must come after resume; any
                // other word, or none, means LOW. For "download U D N high" the priority is HIGH
                // and resume is false.
                val priority = when (rest.lastOrNull()) {
                    "middle" -> Prioritylevel.MIDDLE
                    "high" -> Prioritylevel.HIGH
                    else -> Prioritylevel.LOW
                }
                service.downloadFile(DownloadInfo(rest[0], rest[1], rest[2], "resume" in rest, priority), Printer(rest[0]))
            }
            "upload" -> {
                if (rest.size < 2) return false
                val files = ArrayList<Multipart>()
                val params = HashMap<String, String>()
                val headers = HashMap<String, String>()
                // The header: test must come before the = test, because a header word also
                // contains =. For "header:X-Token=t1 user=u1 /tmp/a.txt", headers gets X-Token=t1,
                // params gets user=u1 and files gets /tmp/a.txt named a.txt. Splitting with limit
                // 2 keeps any later = inside the value.
                rest.drop(1).forEach {
                    when {
                        it.startsWith("header:") -> it.removePrefix("header:").split("=", limit = 2).let { (k, v) -> headers[k] = v }
                        "=" in it -> it.split("=", limit = 2).let { (k, v) -> params[k] = v }
                        else -> files.add(Multipart(it, File(it).name))
                    }
                }
                service.uploadFile(UploadInfo(rest[0], files, params, headers), Printer(rest[0]))
            }
            "multi" -> {
                if (rest.size < 2) return false
                service.downloadMultipleFiles(rest.drop(1).map { DownloadInfo(it, rest[0], it.substringAfterLast('/')) }, MultiPrinter)
            }
            "pause" -> service.pause(rest.singleOrNull() ?: return false)
            "continue" -> service.continuing(rest.singleOrNull() ?: return false, Printer(rest[0]))
            "cancel" -> service.cancel(rest.singleOrNull() ?: return false)
            else -> return false
        }
        return true
    }

    /**
     * Prints every callback of one transfer, prefixed by its event and URL, so output from
     * interleaved transfers can be told apart.
     */
    private class Printer(private val url: String) : IFileTransferCallback {
        override fun onComplete(jsonString: String) = println("complete $url $jsonString")

        override fun onFailure(errorCode: Int, errorInfo: String) = println("failure $url $errorCode $errorInfo")

        override fun onProgressChange(progress: Int) = println("progress $url $progress")

        override fun onPaused() = println("paused $url")

        override fun onCanceled() = println("canceled $url")
    }

    /**
     * One shared object serves every multi command, since each callback already carries its URL.
     */
    private object MultiPrinter : IMultipleFileTransferCallback {
        override fun onSingleComplete(url: String, filePath: String) = println("single-complete $url $filePath")

        override fun onSingleFail(url: String, errorCode: Int, errorInfo: String) =
            println("single-failure $url $errorCode $errorInfo")

        override fun onComplete(success: Boolean, urls: List<String>) = println("complete $success $urls")

        override fun onSingleProgressChange(url: String, progress: Int) = println("single-progress $url $progress")
    }
}

/**
 * Runs the host through JUnitCore so RobolectricTestRunner sets up the Android environment. It
 * prints each failure's trace and exits with 0 only when the test succeeded.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
