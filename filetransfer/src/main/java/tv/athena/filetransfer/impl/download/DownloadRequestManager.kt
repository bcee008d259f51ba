/*
 * Runs HTTP file downloads, with at most SAME_TIME_LOAD requests active at once, through the
 * Axis-provided IHttpService. startDownLoad either starts a request or parks the task in one of
 * three priority lists. Each request streams its body into "<name>.tmp" and renames it to the
 * final name once the read loop ends. Progress, errors and success go to the shared callback keyed
 * by url. Every terminal path calls startNextTask, which frees the url's slot and starts the next
 * parked task, high priority first.
 */
package tv.athena.filetransfer.impl.download

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile

import tv.athena.core.axis.Axis
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.Prioritylevel
import tv.athena.filetransfer.impl.iface.FileTransferApi
import tv.athena.filetransfer.impl.iface.IDownloadRequestCallback
import tv.athena.filetransfer.impl.model.FileTransferTask
import tv.athena.filetransfer.impl.util.HiidoRepoprt
import tv.athena.filetransfer.impl.util.HttpUtil
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.callback.ICallback
import tv.athena.klog.api.KLog

/**
 * Description : 下载request的管理类
 */
class DownloadRequestManager(callback: IDownloadRequestCallback) {
    /**
     * Receives onProgress, onError and onSuccess, each keyed by the task's url.
     */
    var callback: IDownloadRequestCallback
    private var waitingQueue: MutableList<FileTransferTask> = ArrayList()
    /**
     * Active requests keyed by url; its size is what startDownLoad checks against the limit, and a
     * second request for the same url replaces the earlier entry.
     */
    private var requestQueue: MutableMap<String, IRequest<InputStream>>? = LinkedHashMap()
    private var waitingQueueMiddlePri: MutableList<FileTransferTask> = ArrayList()
    private var waitingQueueHighPri: MutableList<FileTransferTask> = ArrayList()

    /**
     * Returns false only for a null task or null downloadInfo; a queued task still returns true.
     * When the limit is reached, MIDDLE and HIGH get their own lists and every other priority goes
     * to waitingQueue.
     */
    fun startDownLoad(task: FileTransferTask?): Boolean {
        if (task == null) {
            return false
        }
        val downloadInfo = task.downloadInfo
                ?: return false
        if (requestQueue!!.size >= SAME_TIME_LOAD) {
            if (task.downloadInfo?.priority == Prioritylevel.MIDDLE) {
                waitingQueueMiddlePri.add(task)
            } else if (task.downloadInfo?.priority == Prioritylevel.HIGH) {
                waitingQueueHighPri.add(task)
            } else {
                waitingQueue.add(task)
            }
            return true
        }
        KLog.d(TAG, "start task ====== ")
        // Chooses a fresh download or a ranged resume; the !! throws if isContinuing is null.
        if (!downloadInfo.isContinuing!!) {
            KLog.d(TAG, "start download--------" + task.downloadInfo?.isContinuing)
            downloadRequest(downloadInfo)
        } else {
            downloadContinueRequest(downloadInfo)
        }
        //加入任务队列
        return true
    }

    /**
     * 释放该url占用的请求位置，并按优先级启动下一个等待中的任务
     */
    internal fun startNextTask(url: String) {
        // The slot is freed before the next start so the size check in startDownLoad lets the next
        // task through.
        requestQueue?.remove(url)
        try {
            if (waitingQueueHighPri.size > 0) {
                startDownLoad(waitingQueueHighPri.removeAt(0))
            } else if (waitingQueueMiddlePri.size > 0) {
                startDownLoad(waitingQueueMiddlePri.removeAt(0))
            } else {
                // When all lists are empty, removeAt(0) throws IndexOutOfBoundsException, which
                // the catch only logs, so the chain of starts simply stops.
                startDownLoad(waitingQueue.removeAt(0))
            }
        } catch (t: Throwable) {
            KLog.e(TAG, t.message ?: "")
        }
    }

    /**
     * 取消该任务
     */
    fun cancelTask(task: FileTransferTask?): Boolean {
        if (task != null) {
            // Cancelling lets the running read loop see isCanceled, stop writing and call
            // startNextTask itself.
            requestQueue!![task.url]?.cancel()
            requestQueue!!.remove(task.url)
            return true
        }
        return false
    }

    /**
     * Removes only the partial file, e.g. filePath "/d" and filename "a.apk" give "/d/a.apk.tmp";
     * the finished file is untouched.
     */
    fun deleteTempFile(filePath: String?, filename: String?) {
        val file = "$filePath${File.separator}$filename"
        val tempFile = File("$file$TMP")
        if (tempFile.exists() && tempFile.isFile) {
            tempFile.delete()
        }
    }

    /**
     * Writes the whole body into the .tmp file from offset zero, overwriting any earlier partial
     * data.
     */
    private fun downloadRequest(task: DownloadInfo) {
        KLog.i(TAG, "start download")
        val url = task.url
        val dir = task.filePath
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
        val filePath = "$dir${File.separator}${task.fileName}"
        val tmpFile = File("$filePath$TMP")
        //上报下载
        HiidoRepoprt.reportStartTask(true)
        // If the HTTP service or API is unavailable it returns silently: no slot is taken and no
        // callback fires.
        val httpRequest = Axis.getService(IHttpService::class.java)?.create(FileTransferApi::class.java)
                ?.downloadFile(url) ?: return
        KLog.d(TAG, "-------> HeaderUrl:" + httpRequest.url)
        httpRequest.enqueue(object : ICallback<InputStream> {
            override fun onResponse(response: IResponse<InputStream>) {
                var `is`: InputStream? = null
                var bis: BufferedOutputStream? = null
                var isCanceled = false
                try {
                    KLog.e("Download:", "code:" + response.statusCode)
                    if (!HttpUtil.checkStatusCode(response.statusCode)) {
                        callback.onError(task.url, "网络情况异常，http Status Code:" + response.statusCode)
                        startNextTask(url)
                        return
                    }
                    val buffer = ByteArray(BUFFER)
                    val contentLengthStr = response.getHeader("content-length")
                    var progress: Long = 0
                    // A non-numeric header throws NumberFormatException here, which the catch
                    // turns into onError.
                    val totalSize = contentLengthStr?.toLong()
                    var count = 0
                    `is` = response.result
                    bis = BufferedOutputStream(FileOutputStream(tmpFile))
                    while (`is` != null && `is`.read(buffer, 0, BUFFER).also { count = it } != -1) {
                        if (httpRequest.isCanceled) {
                            isCanceled = true
                            startNextTask(url)
                            break
                        }
                        bis?.write(buffer, 0, count)
                        progress += count.toLong()
                        // Progress is a whole percent, e.g. 1024 of 4096 bytes gives 25; without a
                        // usable length no progress is reported.
                        if (totalSize != null && totalSize != 0L) {
                            callback.onProgress(task.url, (progress * 100 / totalSize).toInt())
                        }
                    }
                } catch (t: Throwable) {
                    callback.onError(task.url, t.message ?: "")
                    startNextTask(url)
                    return
                } finally {
                    // The finally block closes both streams on every path, including the early
                    // returns above.
                    `is`?.close()
                    bis?.close()
                }
                // On cancel the slot was already released inside the loop, so no rename and no
                // success callback follow.
                if (isCanceled) {
                    return
                }
                tmpFile.renameTo(File(filePath))
                callback.onSuccess(task.url, filePath)
                startNextTask(url)
                //上报下载成功
                HiidoRepoprt.reportTaskSuc(true)
            }

            override fun onFailure(request: IRequest<InputStream>, exception: Throwable?) {
                val desc = if (exception?.message == null) "网络联接失败！" else exception.message
                callback.onError(task.url, desc!!)
                startNextTask(url)
                //上报下载失败
                HiidoRepoprt.reportTaskFai(true)
            }
        })
        // Registered only after enqueue, keyed by url, so cancelTask can find it.
        requestQueue!![url] = httpRequest
    }

    /**
     * Resumes from the existing .tmp length by sending a Range of "bytes=N-".
     */
    private fun downloadContinueRequest(task: DownloadInfo) {
        KLog.i(TAG, "start continue  download")
        val url = task.url
        val dir = task.filePath
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
        //已经下载长度
        var downloadLength: Long = 0
        val filePath = "$dir${File.separator}${task.fileName}"
        var tmpFile = File("$filePath$TMP")
        if (tmpFile.exists()) {
            downloadLength = tmpFile.length()
            KLog.i(TAG, "downloadLength:$downloadLength")
        }
        KLog.d(TAG, "downlaod:$url")
        val httpRequest = Axis.getService(IHttpService::class.java)?.create(FileTransferApi::class.java)
                ?.downloadContinueFile(url, "bytes=$downloadLength-") ?: return
        httpRequest.enqueue(object : ICallback<InputStream> {
            var rad: RandomAccessFile? = null
            override fun onResponse(response: IResponse<InputStream>) {
                KLog.i(TAG, "网络情况异常，http Status Code:" + response.statusCode)
                if (!HttpUtil.checkStatusCode(response.statusCode)) {
                    callback.onError(task.url, "网络情况异常，http Status Code:" + response.statusCode)
                    startNextTask(url)
                    return
                }
                val contentLengthStr = response.getHeader("content-length")
                // A missing content-length counts as 0 remaining bytes.
                val contentLength = contentLengthStr?.toLong() ?: 0
                // For a 3000-byte .tmp and content-length 7000, totalSize is 10000.
                val totalSize = contentLength + downloadLength
                KLog.i(TAG, "totalSize:$totalSize")
                // With no partial file and no length there is nothing to save, so it reports an
                // error.
                if (totalSize == 0L) {
                    callback.onError(task.url, "下载文件大小异常")
                    startNextTask(url)
                    return
                } else if (totalSize == downloadLength) {
                    tmpFile.renameTo(File(filePath))
                    callback.onSuccess(task.url, filePath)
                    startNextTask(url)
                    return
                } else if (totalSize < downloadLength) {
                    tmpFile.delete()
                    tmpFile = File("$filePath$TMP")
                } else {
                    // "rwd" writes content synchronously; seeking to the old length appends after
                    // the bytes already saved.
                    rad = RandomAccessFile(tmpFile, "rwd")
                    rad?.seek(downloadLength)
                }
                var count = 0
                val `is` = response.result
                var progress: Long = 0
                val buffer = ByteArray(BUFFER)
                // Starting from the saved length makes the percent cover the whole file, e.g. 3000
                // + 2048 of 10000 gives 50.
                progress += downloadLength
                var isCanceled = false
                try {
                    while (`is` != null && `is`.read(buffer, 0, BUFFER).also { count = it } != -1) {
                        if (httpRequest.isCanceled) {
                            isCanceled = true
                            startNextTask(url)
                            break
                        }
                        rad?.write(buffer, 0, count)
                        progress += count.toLong()
                        if (totalSize != 0L) {
                            KLog.i(TAG, "progress:" + progress + "   totalSize:" + totalSize)
                            callback.onProgress(task.url, (progress * 100 / totalSize).toInt())
                        }
                    }
                } catch (t: Throwable) {
                    // A read or write failure leaves the .tmp in place, so a later resume can
                    // continue from it.
                    callback.onError(task.url, t.message ?: "文件读写流异常！")
                    KLog.e(TAG, { t })
                    startNextTask(url)
                    return
                } finally {
                    `is`?.close()
                    rad?.close()
                }
                if (isCanceled) {
                    return
                }
                // Reached only when the stream ends without cancel or exception.
                tmpFile.renameTo(File(filePath))
                callback.onSuccess(task.url, filePath)
                startNextTask(url)
            }

            override fun onFailure(request: IRequest<InputStream>, exception: Throwable?) {
                val desc = if (exception?.message == null) "网络链接失败！" else exception.message
                callback.onError(task.url, desc!!)
                startNextTask(url)
            }
        })
        requestQueue!![url] = httpRequest
    }

    companion object {
        var TAG = "DownloadRequestManager"
        private const val BUFFER = 2048
        private const val TMP = ".tmp"
        //允许最多同时处理5个请求
        private const val SAME_TIME_LOAD = 5
    }

    /**
     * Stores the constructor argument in the mutable callback property.
     */
    init {
        this.callback = callback
    }
}
