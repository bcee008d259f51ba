/*
 * Integer priority levels; DownloadInfo and UploadInfo default their priority to LOW.
 */
package tv.athena.filetransfer.api

object  Prioritylevel {
    val LOW = 0
    val MIDDLE = 1
    val HIGH = 2

}
