// Stand-in for the athena host library's HTTP client API; HttpService.kt does the work through OkHttp.
package tv.athena.http.api

import java.io.File
import tv.athena.http.api.callback.ICallback

interface IHttpService {
    /**
     * An implementation of [api] whose methods build requests from their annotations.
     */
    fun <T> create(api: Class<T>): T?

    fun config(): HttpConfig?
}

interface IRequest<T> {
    val url: String
    val isCanceled: Boolean

    /**
     * Stops a call whose response has not come yet; a body that is being read stays readable.
     */
    fun cancel()

    fun enqueue(callback: ICallback<T>)
}

interface IUpLoadRequest<T> : IRequest<T> {
    fun addHeaders(headers: Map<String, String>)

    /**
     * [listener] gets the bytes sent so far and the whole length of the body.
     */
    fun setProgressListener(listener: (sent: Long, total: Long) -> Unit)
}

interface IResponse<T> {
    val statusCode: Int
    val result: T?

    /**
     * A response header, by a case-insensitive name.
     */
    fun getHeader(name: String): String?
}

/**
 * One file part of a POST: form field [name], the [fileName] it is sent under, and its [contentType].
 */
class MultipartBody(val file: File, val fileName: String?, val contentType: String?, val name: String?)
