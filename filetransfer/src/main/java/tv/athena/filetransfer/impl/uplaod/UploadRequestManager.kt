/*
 * Starts multipart uploads through the HTTP service and reports their progress and outcome, keyed
 * by URL, to the callback. uploadStart builds the request from the task's UploadInfo, records it
 * in requestQueue and enqueues it. The response or failure handler removes that entry before
 * calling the callback, and uploadCancel removes and cancels it. requestQueue is the only state,
 * and it is touched both by callers and by the HTTP callbacks, hence the concurrent map.
 */
package tv.athena.filetransfer.impl.uplaod

import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import tv.athena.core.axis.Axis
import tv.athena.filetransfer.impl.iface.FileTransferApi
import tv.athena.filetransfer.impl.iface.IDownloadRequestCallback
import tv.athena.filetransfer.impl.model.FileTransferTask
import tv.athena.filetransfer.impl.util.HiidoRepoprt
import tv.athena.filetransfer.impl.util.HttpUtil
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.IUpLoadRequest
import tv.athena.http.api.MultipartBody
import tv.athena.http.api.callback.ICallback
import tv.athena.klog.api.KLog

/**
 * Description : 上传request的管理类
 */
class UploadRequestManager(var callback: IDownloadRequestCallback) {
    private val requestQueue: MutableMap<String, IUpLoadRequest<String>> = ConcurrentHashMap()

    /**
     * Returns false without calling the callback when the task has no uploadInfo or no HTTP
     * request could be created; returns true once the request is queued.
     */
    fun uploadStart(task: FileTransferTask?): Boolean {
        val uploadInfo = task?.uploadInfo ?: return false
        val url = uploadInfo.url
        KLog.i(TAG, "start upload")
        val files = uploadInfo.multipart.map { MultipartBody(File(it.mFile), it.mFileName, it.mContentType, it.mName) }
        val httpRequest = Axis.getService(IHttpService::class.java)?.create(FileTransferApi::class.java)
                ?.uploadFile(url, files, uploadInfo.params ?: HashMap()) ?: return false
        uploadInfo.header?.let { httpRequest.addHeaders(it) }
        // Progress is a whole percent, computed in Long before narrowing: 512 of 2048 bytes sent
        // gives 25. A total of zero or less reports nothing.
        httpRequest.setProgressListener { sent, total ->
            if (total > 0) {
                callback.onProgress(url, (sent * 100 / total).toInt())
            }
        }
        //上报上传
        HiidoRepoprt.reportStartTask(false)
        // Stored before enqueue, so a response that arrives at once still finds and removes the
        // entry, and a cancel issued right after start can reach the request.
        requestQueue[url] = httpRequest
        httpRequest.enqueue(object : ICallback<String> {
            override fun onResponse(response: IResponse<String>) {
                // The entry is removed before the callback runs, so an uploadCancel for this URL
                // from then on finds nothing to cancel.
                requestQueue.remove(url)
                if (HttpUtil.checkStatusCode(response.statusCode)) {
                    callback.onSuccess(url, response.result ?: "")
                    HiidoRepoprt.reportTaskSuc(false)
                } else {
                    callback.onError(url, "网络情况异常，http Status Code:" + response.statusCode)
                    HiidoRepoprt.reportTaskFai(false)
                }
            }

            override fun onFailure(request: IRequest<String>, exception: Throwable?) {
                requestQueue.remove(url)
                callback.onError(url, exception?.message ?: "网络联接失败！")
                HiidoRepoprt.reportTaskFai(false)
            }
        })
        return true
    }

    /**
     * Cancels only a request still in flight; for an unknown or finished URL nothing happens, and
     * true is returned either way.
     */
    fun uploadCancel(url: String): Boolean {
        requestQueue.remove(url)?.cancel()
        return true
    }

    companion object {
        private const val TAG = "UploadRequestManager"
    }
}
