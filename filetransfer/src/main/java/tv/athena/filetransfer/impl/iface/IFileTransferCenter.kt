/*
 * Task operations keyed by url: create, delete, cancel, pause and continue; FileTransferCenter
 * implements them and reports outcomes as messages.
 */
package tv.athena.filetransfer.impl.iface

import tv.athena.filetransfer.impl.model.FileTransferTask

interface IFileTransferCenter {
    /**
     * 开始 下载/上传 任务
     */
    fun createTask(task: FileTransferTask)

    /**
     * 删除任务
     */
    fun deleteTask(url: String, isDeleteFile: Boolean)

    /**
     * 取消任务
     */
    fun cancelTask(url: String)

    fun pauseTask(url: String)

    fun continuing(url: String)
}
