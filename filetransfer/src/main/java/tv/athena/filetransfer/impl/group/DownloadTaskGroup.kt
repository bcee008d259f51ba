/*
 * Tracks a batch of downloads by url and turns per-url progress, completion and failure reports
 * into callbacks, plus one group result once every url has finished. Each url stays in waitQueue
 * until its first complete or fail call pops it under the write lock, so later reports for that
 * url are ignored. When waitQueue becomes empty, onComplete receives true with an empty list, or
 * false with the failed urls.
 */
package tv.athena.filetransfer.impl.group

import java.util.concurrent.locks.ReentrantReadWriteLock
import tv.athena.filetransfer.api.DownloadInfo
import tv.athena.filetransfer.api.IMultipleFileTransferCallback

/**
 * 实现下载任务组管理
 */
class DownloadTaskGroup(
    downloadInfoList: List<DownloadInfo>,private var callback: IMultipleFileTransferCallback
) {
    private val waitQueue = mutableMapOf<String, DownloadInfo>() // 等待队列
    private val failQueue = arrayListOf<String>() // 失败队列
    private val mLock = ReentrantReadWriteLock(true)

    init {
        // Duplicate urls collapse to one entry, the last DownloadInfo winning; with an empty list
        // nothing can be popped, so onComplete is never reached.
        downloadInfoList.forEach {
            waitQueue[it.url] = it
        }
    }

    /**
     * Indicates a single task completeing download
     * @param url
     * @param filePath
     */
    fun complete(url: String, filePath: String) {
        val downloadInfo = popDownloadInfo(url)
        if (downloadInfo != null) {
            callback.onSingleComplete(url, filePath)
            tryCompleteGroup()
        }
    }

    /**
     * Indicates that a single task download failed
     * @param url
     * @param errorCode
     * @param errorInfo
     */
    fun fail(url: String, errorCode: Int, errorInfo: String) {
        val downloadInfo = popDownloadInfo(url)
        if (downloadInfo != null) {
            callback.onSingleFail(url, errorCode, errorInfo)
            // Example: for urls a, b, c where b fails, onComplete(false, [b]) fires after the
            // third report.
            failQueue.add(url)
            tryCompleteGroup()
        }
    }

    /**
     * Indicates the download progress of a single task
     * @param url
     * @param progress
     */
    fun progress(url: String, progress: Int) {
        mLock.readLock().lock()
        var downloadInfo: DownloadInfo? = null
        try {
            downloadInfo = waitQueue[url]
        } finally {
            mLock.readLock().unlock()
        }
        // Progress is forwarded only while the url is still waiting, and the callback runs outside
        // the lock.
        if (downloadInfo != null) {
            callback.onSingleProgressChange(url, progress)
        }
    }

    private fun popDownloadInfo(url: String): DownloadInfo? {
        mLock.writeLock().lock()
        var downloadInfo: DownloadInfo? = null
        try {
            downloadInfo = waitQueue.remove(url)
        } finally {
            mLock.writeLock().unlock()
        }
        return downloadInfo
    }

    // 尝试通知组件结束
    private fun tryCompleteGroup() {
        if (waitQueue.isEmpty()) {
            if (failQueue.isEmpty()) {
                callback.onComplete(true, arrayListOf())
            } else {
                callback.onComplete(false,failQueue)
            }
        }
    }
}
