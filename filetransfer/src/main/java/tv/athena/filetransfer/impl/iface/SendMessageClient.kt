package tv.athena.filetransfer.impl.iface

/**
 * Statuses sent: 1001 started, 1003 paused, 1004 cancelled, 1005 progress, 1006 success, 1007
 * error.
 */
interface SendMessageClient {
    /**
     * url 上传或者下载地址
     * status 任务状态
     * response response为失败信息或者上传下载成功后的结果
     */
    fun sendMessage(url: String, status: Int = 0, response: Any)
}
