/*
 * Holds the integer message codes and Bundle keys that FileTransferService uses when it hands
 * requests to ClientMessageManager. DOWNLOAD and UPLOAD are the codes for new transfers.
 * PAUSE_TASK, CANCEL_TASK and CONTINUE serve as both the message code and the BUNDLE_SEND_STATUS
 * value.
 */
package tv.athena.filetransfer.impl.constants

/**
 *@description common config
 */
object MessageDef{
    const val DOWNLOAD = 2001
    const val UPLOAD = 2002
    const val STATUS = 2003
    const val SERVICE_ACTION = "tv.athena.filetransfer.impl.service.FileTransferProcess"

    const val DEFAULT = -1

    //定义报文
    const val CREATE_TASK = 1001
    const val START_TASK = 1002
    const val PAUSE_TASK = 1003
    const val CANCEL_TASK = 1004
    const val TRANSMISSION = 1005
    const val FINISH = 1006
    const val FAILURE = 1007
    const val CONTINUE = 1008
    val HEART = 3000


    /**
     * Key names for reading responses.
     */
    const val BUNDLE_RESPOND_KEY_URL = "bundle_respond1"
    const val BUNDLE_RESPOND_KEY_STATUS = "bundle_respond3"
    const val BUNDLE_RESPOND_KEY_MSG = "bundle_respond_msg"

    const val BUNDLE_SEND_DOWNLOAD = "download_info"
    const val BUNDLE_SEND_UPLOAD = "upload_info"
    const val BUNDLE_SEND_STATUS = "status"


    const val BUNDLE_SEND_URL = "url"

}
