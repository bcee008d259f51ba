// Stand-in for the athena host library's HTTP callback.
package tv.athena.http.api.callback

import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse

/**
 * Called off the calling thread: onResponse with any status code, onFailure when no response came.
 * A cancelled request calls neither.
 */
interface ICallback<T> {
    fun onResponse(response: IResponse<T>)
    fun onFailure(request: IRequest<T>, exception: Throwable?)
}
