/*
 * Starts uploads and single or batch downloads, each reporting through a callback; pause,
 * continuing and cancel name a transfer by its url string.
 */
package tv.athena.filetransfer.api

interface IFileTransferService {

    fun uploadFile(uploadInfo: UploadInfo, callback: IFileTransferCallback)

    fun downloadFile(downloadInfo: DownloadInfo, callback: IFileTransferCallback)

    fun pause(url: String)

    fun continuing(url: String, callback: IFileTransferCallback?)

    fun cancel(url: String)

    fun downloadMultipleFiles(downloadInfoList: List<DownloadInfo>, callback: IMultipleFileTransferCallback)
}
