/*
 * Decides whether an HTTP status code counts as a successful transfer.
 */
package tv.athena.filetransfer.impl.util

object HttpUtil {
    /**
     * A 2xx status is a success: a fresh download answers 200, a resumed one 206.
     */
    fun checkStatusCode(code: Int): Boolean {
        return code in 200..299
    }
}
