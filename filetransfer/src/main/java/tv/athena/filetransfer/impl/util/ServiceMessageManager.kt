/*
 * Bridges a Messenger-based service to FileTransferCenter. Incoming Messages are dispatched on
 * what to create an upload or download task, cancel, pause or continue a task by url, or answer a
 * heartbeat. The center is built in init with this object as its SendMessageClient and reports
 * task status by calling sendMessage. sendMessage packs the url, the status and a payload typed by
 * status into a Bundle and sends it to serviceMessenger. That target is taken from each incoming
 * message's replyTo, so no reply can go out until at least one message has arrived.
 */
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

    /**
     * Reply target for heartbeats and task status. It stays null until handleMessage sees a
     * message, and while it is null the safe calls skip every send.
     */
    var serviceMessenger: Messenger? = null

    /**
     * Set only in init and never reassigned here, so the safe calls below always reach the center.
     */
    private var fileTransferCenter: FileTransferCenter? = null

    init {
        // Passes this so the center reports task status back through sendMessage.
        fileTransferCenter = FileTransferCenter(callback, this)
    }

    /**
     * A null msg is ignored and leaves serviceMessenger unchanged. A what value outside the
     * branches below only logs and updates the reply target.
     */
    fun handleMessage(msg: Message?) {
        msg?.run {
            // Every incoming message replaces the reply target, so progress for all tasks goes to
            // whichever client sent last; null replyTo silences replies.
            serviceMessenger = msg.replyTo
            KLog.e("ServiceMessageManager", "---------" + msg.what)
            val data = msg.data
            when (msg.what) {
                // The bundle's class loader is set to the API class's loader before getParcelable,
                // so the Parcelable can be rebuilt in this process.
                MessageDef.UPLOAD -> {
                    // 上传文件
                    data.classLoader = UploadInfo::class.java.classLoader
                    // A message without upload_info throws out of handleMessage instead of being
                    // skipped.
                    val uploadInfo: UploadInfo = data.getParcelable(MessageDef.BUNDLE_SEND_UPLOAD)
                            ?: throw  TypeCastException("null cannot be cast to non-null type tv.athena.filetransfer.api.UploadInfo")
                    KLog.e("ServiceMessageManager", "upload url-----:${uploadInfo.url}")
                    // The task is keyed by its url and starts in CREATE_TASK state, with
                    // downloadInfo passed as null.
                    fileTransferCenter?.createTask(FileTransferTask(uploadInfo.url, MessageDef.CREATE_TASK, MessageDef.UPLOAD, downloadInfo = null, uploadInfo = uploadInfo))
                }
                MessageDef.DOWNLOAD -> {
                    // 下载文件
                    data.classLoader = DownloadInfo::class.java.classLoader
                    // As with upload, a missing parcelable throws out of handleMessage.
                    val downloadInfo: DownloadInfo = data.getParcelable(MessageDef.BUNDLE_SEND_DOWNLOAD)
                            ?: throw  TypeCastException("null cannot be cast to non-null type tv.athena.filetransfer.api.DownloadInfo")

                    KLog.e("ServiceMessageManager", downloadInfo.url)
                    fileTransferCenter?.createTask(FileTransferTask(downloadInfo.url, MessageDef.CREATE_TASK, MessageDef.DOWNLOAD, downloadInfo = downloadInfo))
                }
                MessageDef.CANCEL_TASK ->
                    //取消任务
                    fileTransferCenter?.apply {
                        // A missing url throws NullPointerException here; PAUSE_TASK and CONTINUE
                        // behave the same.
                        cancelTask(data?.getString(MessageDef.BUNDLE_SEND_URL)!!)
                    }
                MessageDef.PAUSE_TASK ->
                    fileTransferCenter?.apply {
                        pauseTask(data?.getString(MessageDef.BUNDLE_SEND_URL)!!)
                    }
                MessageDef.CONTINUE ->
                    fileTransferCenter?.apply {
                        continuing(data?.getString(MessageDef.BUNDLE_SEND_URL)!!)
                    }
                // The heartbeat reply carries only a status of HEART and no url. It goes to the
                // replyTo that was just stored.
                MessageDef.HEART -> {
                    //服务端心跳消息回复
                    Bundle().apply {
                        putInt(MessageDef.BUNDLE_RESPOND_KEY_STATUS, MessageDef.HEART)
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

    /**
     * Called by FileTransferCenter. For example, sendMessage(url, TRANSMISSION, 42) sends status
     * TRANSMISSION and stores 42 as an Int under the message key.
     */
    override fun sendMessage(url: String, status: Int, response: Any) {
        val data = Bundle().apply {
            putString(MessageDef.BUNDLE_RESPOND_KEY_URL, url)
            putInt(MessageDef.BUNDLE_RESPOND_KEY_STATUS, status)
            when (status) {
                // The response type must match the status, or the cast throws here, outside the
                // try below; other statuses send no bundle_respond_msg.
                MessageDef.CREATE_TASK, MessageDef.PAUSE_TASK, MessageDef.CANCEL_TASK ->
                    putBoolean(MessageDef.BUNDLE_RESPOND_KEY_MSG, response as Boolean)
                MessageDef.TRANSMISSION ->
                    putInt(MessageDef.BUNDLE_RESPOND_KEY_MSG, response as Int)
                MessageDef.FINISH, MessageDef.FAILURE ->
                    putString(MessageDef.BUNDLE_RESPOND_KEY_MSG, response as String)

            }
        }

        // what is left at its default, so clients must read the status from the bundle and not
        // from what.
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
