package tv.athena.filetransfer.impl.util

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import kotlin.TypeCastException
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.download.FileTransferCenter
import tv.athena.filetransfer.impl.iface.IFileTransferProcessCallback
import tv.athena.filetransfer.impl.iface.SendMessageClient
import tv.athena.filetransfer.impl.model.FileTransferTask
import tv.athena.klog.api.KLog

class ServiceMessageManager(callback: IFileTransferProcessCallback) : SendMessageClient {

    var serviceMessenger: Messenger? = null

    private var fileTransferCenter: FileTransferCenter? = null

    init {
        // Passes this so the center reports task status back through sendMessage.
        fileTransferCenter = FileTransferCenter(callback, this)
    }

    fun handleMessage(msg: Message?) {
        msg?.run {
            // Every incoming message replaces the reply target, so progress for all tasks goes to
            // whichever client sent last; null replyTo silences replies.
            serviceMessenger = msg.replyTo
            KLog.e("ServiceMessageManager", "---------" + msg.what)
            val data = msg.data
            when (msg.what) {
                2002 -> {
                    // 上传文件
                    data.classLoader = UploadInfo::class.java.classLoader
                    // A message without upload_info throws out of handleMessage instead of being
                    // skipped.
                    val uploadInfo: UploadInfo = data.getParcelable("upload_info")
                            ?: throw  TypeCastException("null cannot be cast to non-null type tv.athena.filetransfer.api.UploadInfo")
                    KLog.e("ServiceMessageManager", "upload url-----:${uploadInfo.url}")
                    fileTransferCenter?.createTask(FileTransferTask(uploadInfo.url, 1001, 2002, downloadInfo = null, uploadInfo = uploadInfo))
                }
                2001 -> {
                    // 下载文件
                    data.classLoader = DownloadInfo::class.java.classLoader
                    val downloadInfo: DownloadInfo = data.getParcelable("download_info")
                            ?: throw  TypeCastException("null cannot be cast to non-null type tv.athena.filetransfer.api.DownloadInfo")

                    KLog.e("ServiceMessageManager", downloadInfo.url)
                    fileTransferCenter?.createTask(FileTransferTask(downloadInfo.url, 1001, 2001, downloadInfo = downloadInfo))
                }
                1004 ->
                    //取消任务
                    fileTransferCenter?.apply {
                        // A missing url throws NullPointerException here; 1003 and 1008 behave the
                        // same.
                        cancelTask(data?.getString("url")!!)
                    }
                1003 ->
                    fileTransferCenter?.apply {
                        pauseTask(data?.getString("url")!!)
                    }
                1008 ->
                    fileTransferCenter?.apply {
                        continuing(data?.getString("url")!!)
                    }
                MessageDef.HEART -> {
                    //服务端心跳消息回复
                    Bundle().apply {
                        putInt("bundle_respond3", MessageDef.HEART)
                        val respond = Message.obtain()
                        respond.data = this
                        try {
                            serviceMessenger?.send(respond)
                        } catch (e: Throwable) {
                            KLog.e("ServiceMessageManager", "send error", e)
                        }
                    }

                }
            }
        }
    }

    override fun sendMessage(url: String, status: Int, response: Any) {
        val data = Bundle().apply {
            putString("bundle_respond1", url)
            putInt("bundle_respond3", status)
            when (status) {
                // The response type must match the status, or the cast throws here, outside the
                // try below; other statuses send no bundle_respond_msg.
                1001, 1003, 1004 ->
                    putBoolean("bundle_respond_msg", response as Boolean)
                1005 ->
                    putInt("bundle_respond_msg", response as Int)
                1006, 1007 ->
                    putString("bundle_respond_msg", response as String)

            }
        }

        val respond = Message.obtain()
        respond.data = data
        try {
            // Send failures, such as a dead client, are only logged; the update is lost.
            serviceMessenger?.send(respond)
        } catch (e: Throwable) {
            KLog.e("ServiceMessageManager", "send error", e)
        }
    }
}
