/*
 * Turns file-transfer requests into Android Bundles and hands each one to ClientMessageManager
 * with a message code from MessageDef. init binds ClientMessageManager and unInit unbinds it, so
 * requests belong between those two calls. Transfer requests first register a callback under the
 * task URL. The Bundle is sent only when that registration is accepted; otherwise the caller gets
 * an immediate failure. Batch downloads give each URL its own callback, which forwards progress,
 * completion and failure into one shared DownloadTaskGroup.
 */
package tv.athena.filetransfer.impl

import android.os.Bundle
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.AxisLifecycle
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.ErrorCode
import tv.athena.filetransfer.api.IFileTransferCallback
import tv.athena.filetransfer.api.IFileTransferService
import tv.athena.filetransfer.api.IMultipleFileTransferCallback
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.group.DownloadTaskGroup
import tv.athena.filetransfer.impl.util.ClientMessageManager
import tv.athena.klog.api.KLog

@ServiceRegister(serviceInterface = IFileTransferService::class)
class FileTransferService : IFileTransferService, AxisLifecycle {

    companion object {
        private const val TAG = "DownloadService"
    }

    override fun init() {
        KLog.i(TAG, "--------------------FileTransferService init --------------")
        ClientMessageManager.bindService()
    }

    override fun unInit() {
        ClientMessageManager.unbindService()
    }

    /**
     * The callback is optional: a null one is simply not registered, but the CONTINUE request is
     * still sent for the URL. The status is stored inside the Bundle and also passed as the
     * message code.
     */
    override fun continuing(url: String, callback: IFileTransferCallback?) {
        if (callback != null) {
            ClientMessageManager.addContinueCallback(url, callback)
        }
        val bundle = Bundle().apply {
            putInt(MessageDef.BUNDLE_SEND_STATUS, MessageDef.CONTINUE)
            putString(MessageDef.BUNDLE_SEND_URL, url)
        }
        ClientMessageManager.sendMessageToService(bundle, MessageDef.CONTINUE)
    }

    /**
     * Sends only the URL and status, with no callback lookup, so a URL with no running task still
     * produces a message.
     */
    override fun cancel(url: String) {
        val bundle = Bundle().apply {
            putInt(MessageDef.BUNDLE_SEND_STATUS, MessageDef.CANCEL_TASK)
            putString(MessageDef.BUNDLE_SEND_URL, url)
        }
        ClientMessageManager.sendMessageToService(bundle, MessageDef.CANCEL_TASK)
    }

    override fun pause(url: String) {
        val bundle = Bundle().apply {
            putInt(MessageDef.BUNDLE_SEND_STATUS, MessageDef.PAUSE_TASK)
            putString(MessageDef.BUNDLE_SEND_URL, url)
        }
        ClientMessageManager.sendMessageToService(bundle, MessageDef.PAUSE_TASK)
    }

    override fun downloadFile(downloadInfo: DownloadInfo, callback: IFileTransferCallback) {
        // If ClientMessageManager refuses the callback for this URL, nothing is sent. The caller's
        // onFailure runs synchronously with ErrorCode.EXITED.
        val added = ClientMessageManager.addIFileTransferCallback(downloadInfo.url, callback)
        if (added) {
            val bundle = Bundle().apply {
                putParcelable(MessageDef.BUNDLE_SEND_DOWNLOAD, downloadInfo)
            }
            ClientMessageManager.sendMessageToService(bundle, MessageDef.DOWNLOAD)
        } else {
            callback.onFailure(ErrorCode.EXITED, "任务以存在队列中，请勿重复执行任务。")
            KLog.e(TAG, "任务以存在队列中，请耐心等候。")
        }
    }

    /**
     * Follows the same accept-then-send path as downloadFile, under the BUNDLE_SEND_UPLOAD key and
     * the UPLOAD code.
     */
    override fun uploadFile(uploadInfo: UploadInfo, callback: IFileTransferCallback) {
        KLog.d(TAG, "接收上传任务")
        val added = ClientMessageManager.addIFileTransferCallback(uploadInfo.url, callback)
        if (added) {
            val bundle = Bundle().apply {
                putParcelable(MessageDef.BUNDLE_SEND_UPLOAD, uploadInfo)
            }
            ClientMessageManager.sendMessageToService(bundle, MessageDef.UPLOAD)
        } else {
            callback.onFailure(ErrorCode.EXITED, "任务以存在队列中，请勿重复执行任务。")
            KLog.e(TAG, "任务以存在队列中，请耐心等候。")
        }
    }

    /**
     * Each entry is registered and sent on its own. With three URLs where the second is refused,
     * the first and third are sent. The second is reported through onSingleFail, while the group
     * still holds all three entries.
     */
    override fun downloadMultipleFiles(downloadInfoList: List<DownloadInfo>, callback: IMultipleFileTransferCallback) {
        val taskGroup = DownloadTaskGroup(downloadInfoList, callback)
        downloadInfoList.forEach { downloadInfo ->
            val callbackAdded = ClientMessageManager.addIFileTransferCallback(downloadInfo.url, object : IFileTransferCallback {
                // Pause and cancel events are not passed to the group. Only progress, completion
                // and failure reach it.
                override fun onPaused() {

                }

                override fun onCanceled() {
                }

                override fun onProgressChange(progress: Int) {
                    taskGroup.progress(downloadInfo.url, progress)
                }

                override fun onComplete(jsonString: String) {
                    taskGroup.complete(downloadInfo.url, jsonString)
                }

                override fun onFailure(errorCode: Int, errorInfo: String) {
                    taskGroup.fail(downloadInfo.url, errorCode, errorInfo)
                }
            })
            if (callbackAdded) {
                val bundle = Bundle().apply {
                    putParcelable(MessageDef.BUNDLE_SEND_DOWNLOAD, downloadInfo)
                }
                ClientMessageManager.sendMessageToService(bundle, MessageDef.DOWNLOAD)
            } else {
                callback.onSingleFail(downloadInfo.url, ErrorCode.EXITED, "任务以存在队列中，请勿重复执行任务。")
                KLog.e(TAG, "任务以存在队列中，请耐心等候。")
            }
        }
    }

}
