/*
 * Reports a batch download per url as each file finishes, fails or progresses, then once overall.
 */
package tv.athena.filetransfer.api

interface IMultipleFileTransferCallback {
    fun onSingleComplete(url: String, filePath: String)

    fun onSingleFail(url: String, errorCode: Int, errorInfo: String)

    fun onComplete(success: Boolean, urls: List<String>)

    fun onSingleProgressChange(url: String, progress: Int)
}
