package tv.athena.filetransfer.api

/**
 * Plain Int constants, not an enum; each value must stay unique.
 */
object ErrorCode {
    /**
     * success
     */
    val SUCCESS = 0

    /**
     * transfer exited (cancelled).
     */
    val EXITED = 1


    val CREATE_TASK_FAIL = 2

    /**
     * transfer fail
     */
    val TRANSFER_FAIL = 3

    /**
     * 下载超时 or 请求超时
     */
    val TIMEOUT = 4

    /**
     * Can't access file.
     */
    val ACCESS_FAIL = 5
}
