/*
 * Reports one transfer's completion text, failure code, progress, pause or cancellation.
 */
package tv.athena.filetransfer.api

interface IFileTransferCallback {

    fun onComplete(jsonString: String)

    fun onFailure(errorCode: Int, errorInfo: String)

    fun onProgressChange(progress: Int)

    fun onPaused()

    fun onCanceled()
}
