/*
 * Per-url progress, error text and success response reported by request managers.
 */
package tv.athena.filetransfer.impl.iface

interface IDownloadRequestCallback {
    fun onProgress(url: String, progress: Int)
    fun onError(url: String, error: String)
    fun onSuccess(url: String, response: String)
}
