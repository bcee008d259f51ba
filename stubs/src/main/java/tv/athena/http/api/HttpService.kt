// Stand-in for the athena host library's HTTP service: API interfaces become OkHttp calls.
package tv.athena.http.api

import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import tv.athena.http.api.annotations.Header
import tv.athena.http.api.annotations.PartList
import tv.athena.http.api.annotations.Post
import tv.athena.http.api.annotations.PostParamMap
import tv.athena.http.api.annotations.Url
import tv.athena.http.api.callback.ICallback

class HttpService : IHttpService {
    @Volatile
    internal var client = OkHttpClient()
    private val config = HttpConfig(this)

    override fun config() = config

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(api: Class<T>): T =
        Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, method, args ->
            HttpRequest<Any>(client, method, args ?: emptyArray())
        } as T
}

/**
 * The client's settings; apply() builds the client that later requests use.
 */
class HttpConfig internal constructor(private val service: HttpService) {
    fun apply() {
        service.client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

private class HttpRequest<T>(private val client: OkHttpClient, method: Method, args: Array<Any?>) : IUpLoadRequest<T> {
    override var url = ""
        private set
    @Volatile
    override var isCanceled = false
        private set
    private val post = method.isAnnotationPresent(Post::class.java)
    private val asStream = (method.genericReturnType as ParameterizedType).actualTypeArguments[0] == InputStream::class.java
    private val headers = LinkedHashMap<String, String>()
    private val fields = LinkedHashMap<String, String>()
    private val parts = ArrayList<MultipartBody>()
    private var progressListener: ((Long, Long) -> Unit)? = null
    private var call: Call? = null
    private var responded = false

    init {
        method.parameterAnnotations.forEachIndexed { i, annotations ->
            annotations.forEach {
                when (it) {
                    is Url -> url = args[i] as String
                    is Header -> headers[it.key] = args[i] as String
                    is PartList -> (args[i] as List<*>).forEach { part -> parts.add(part as MultipartBody) }
                    is PostParamMap -> (args[i] as Map<*, *>).forEach { (k, v) -> fields[k.toString()] = v.toString() }
                }
            }
        }
    }

    override fun addHeaders(headers: Map<String, String>) {
        this.headers.putAll(headers)
    }

    override fun setProgressListener(listener: (sent: Long, total: Long) -> Unit) {
        progressListener = listener
    }

    override fun cancel() = synchronized(this) {
        isCanceled = true
        if (!responded) {
            call?.cancel()
        }
    }

    override fun enqueue(callback: ICallback<T>) {
        val call = try {
            client.newCall(Request.Builder().url(url).apply {
                headers.forEach { (k, v) -> header(k, v) }
                if (post) post(body())
            }.build())
        } catch (e: Exception) {
            callback.onFailure(this, e)
            return
        }
        synchronized(this) {
            if (isCanceled) return
            this.call = call
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!isCanceled) callback.onFailure(this@HttpRequest, e)
            }

            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call, response: Response) {
                synchronized(this@HttpRequest) {
                    if (isCanceled) return response.close()
                    responded = true
                }
                val result = try {
                    if (asStream) response.body?.byteStream() else response.body?.string()
                } catch (e: IOException) {
                    return callback.onFailure(this@HttpRequest, e)
                }
                callback.onResponse(HttpResponse(response, result as T?))
            }
        })
    }

    private fun body(): RequestBody {
        val builder = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
        fields.forEach { (k, v) -> builder.addFormDataPart(k, v) }
        parts.forEach {
            builder.addFormDataPart(it.name ?: "file", it.fileName ?: it.file.name,
                it.file.asRequestBody((it.contentType ?: "application/octet-stream").toMediaTypeOrNull()))
        }
        val body = builder.build()
        val listener = progressListener ?: return body
        return object : RequestBody() {
            override fun contentType() = body.contentType()

            override fun contentLength() = body.contentLength()

            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var sent = 0L
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        sent += byteCount
                        listener(sent, total)
                    }
                }.buffer()
                body.writeTo(counting)
                counting.flush()
            }
        }
    }
}

private class HttpResponse<T>(private val response: Response, override val result: T?) : IResponse<T> {
    override val statusCode = response.code

    override fun getHeader(name: String) = response.header(name)
}
