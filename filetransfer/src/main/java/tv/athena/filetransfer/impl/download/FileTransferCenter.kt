/*
 * Coordinates file download and upload tasks keyed by url: createTask registers a task and hands
 * it to the download or upload request manager, and cancel, pause, continue and delete act on that
 * registered entry. Both managers report through one shared callback, which turns progress, error
 * and success into TRANSMISSION, FAILURE and FINISH messages. Every outcome leaves through send to
 * the listener. The tasks map also drives the CPU wake lock: it is acquired when a url is first
 * added and released when that url is deleted.
 */
package tv.athena.filetransfer.impl.download

import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.iface.IDownloadRequestCallback
import tv.athena.filetransfer.impl.iface.IFileTransferCenter
import tv.athena.filetransfer.impl.iface.IFileTransferProcessCallback
import tv.athena.filetransfer.impl.iface.SendMessageClient
import tv.athena.filetransfer.impl.model.FileTransferTask
import tv.athena.filetransfer.impl.uplaod.UploadRequestManager
import tv.athena.klog.api.KLog

class FileTransferCenter(
    private val callBack: IFileTransferProcessCallback,
    var listener: SendMessageClient
) : IFileTransferCenter {
    /**
     * createTask inserts only when the url is absent, so a later task with the same url is started
     * but the stored entry stays the first one.
     */
    private val tasks = mutableMapOf<String, FileTransferTask>()
    private var downloadRequestManager: DownloadRequestManager? = null
    private var uploadRequestManager: UploadRequestManager? = null

    /**
     * Download and upload managers both report through this callback.
     */
    private val iDownloadRequestCallback = object : IDownloadRequestCallback {
        // These callbacks only forward messages; they neither remove the task from tasks nor
        // release the wake lock.
        override fun onProgress(url: String, progress: Int) {
            // 进度
            send(url, MessageDef.TRANSMISSION, progress)
        }

        override fun onError(url: String, error: String) {
            // 失败
            send(url, MessageDef.FAILURE, error)
        }

        override fun onSuccess(url: String, response: String) {
            // 成功
            send(url, MessageDef.FINISH, response)
        }
    }

    init {
        downloadRequestManager = DownloadRequestManager(iDownloadRequestCallback)
        uploadRequestManager = UploadRequestManager(iDownloadRequestCallback)
    }

    override fun createTask(task: FileTransferTask) {
        KLog.i(TAG, "createTask ....")
        var isSuccessful = false
        // The wake lock is taken only for a new url; continuing re-enters here with a url that is
        // already stored, so it does not acquire again.
        if (tasks[task.url] == null) {
            //添加任务并getCpuWakeLock
            callBack.acquireCpuWakeLock()
            tasks.put(task.url, task)
        }
        if (task.type == MessageDef.DOWNLOAD) {
            KLog.i(TAG, "download  start ....")
            isSuccessful = downloadRequestManager?.startDownLoad(task) ?: false
        } else if (task.type == MessageDef.UPLOAD) {
            isSuccessful = uploadRequestManager?.uploadStart(task) ?: false
        }
        // CREATE_TASK is sent even when startup fails or the type is neither DOWNLOAD nor UPLOAD. In
        // that case the result is false.
        send(task.url, MessageDef.CREATE_TASK, isSuccessful)
    }

    override fun deleteTask(url: String, isDeleteFile: Boolean) {
        // Release happens only for a registered url, pairing with the single acquire in
        // createTask; an unknown url does nothing.
        if (tasks[url] != null) {
            callBack.releaseCpuWakeLock()
            if (isDeleteFile) {
                // The temp file path and name come from the stored downloadInfo, so this must run
                // before the remove below.
                downloadRequestManager?.deleteTempFile(
                    tasks[url]?.downloadInfo?.filePath,
                    tasks[url]?.downloadInfo?.fileName
                )
            }
            tasks.remove(url)
        }
    }

    override fun cancelTask(url: String) {
        var isSuccessful = false
        val task = tasks[url]
        // Downloads are cancelled and their temp file deleted; uploads are cancelled without
        // deleting any file.
        if (task != null && task.type == MessageDef.DOWNLOAD) {
            isSuccessful = downloadRequestManager?.cancelTask(task) ?: false
            deleteTask(task.url, true)
        } else if (task != null && task.type == MessageDef.UPLOAD) {
            isSuccessful = uploadRequestManager?.run {
                uploadCancel(url)
            } ?: false
            deleteTask(task.url, false)
        }
        // Sent on every call; an unknown url, or a type that is neither download nor upload,
        // yields CANCEL_TASK with false.
        send(url, MessageDef.CANCEL_TASK, isSuccessful)
    }

    override fun pauseTask(url: String) {
        val task = tasks[url]
        // Only resumable downloads are paused. The task stays in the map with status PAUSE_TASK so
        // continuing can restart it. Everything else falls back to cancelTask.
        if (task != null && task.type == MessageDef.DOWNLOAD && task.downloadInfo?.isContinuing == true ) {
            //断点续传任务
            KLog.i(TAG, "暂停任务")
            val isSuccessful = downloadRequestManager?.cancelTask(task) ?: false
            task.status = MessageDef.PAUSE_TASK
            send(url, MessageDef.PAUSE_TASK, isSuccessful)
        } else {
            //上传或者不支持断点续传任务只能取消
            KLog.i(TAG, "上传或者不支持断点续传任务只能取消")
            cancelTask(url)
        }
    }

    override fun continuing(url: String) {
        val task = tasks[url]
        // A url that was deleted or never created gets FAILURE with a text message instead of a
        // new start.
        if (task == null) {
            send(url, MessageDef.FAILURE, "任务不存在,无法继续执行任务，请尝试开始任务。")
        } else {
            // Restarts the stored task object as is; createTask does not reset its PAUSE_TASK
            // status.
            createTask(task)
        }
    }

    /**
     * All outbound messages go through listener, which is a var and can be replaced after
     * construction.
     */
    private fun send(url: String, status: Int, response: Any) {
        listener.sendMessage(url, status, response)
    }

    companion object {
        private const val TAG = "FileTransferCenter"
    }
}
