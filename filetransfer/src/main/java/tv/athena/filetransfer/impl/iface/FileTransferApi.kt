/*
 * Declares the HTTP calls through annotations: a plain GET returning the body stream, a GET that
 * sends range verbatim as the Range header for resuming, and a POST that sends multipart parts
 * with form parameters and returns the response as a String.
 */
package tv.athena.filetransfer.impl.iface

import java.io.InputStream
import java.util.HashMap
import tv.athena.http.api.IRequest
import tv.athena.http.api.IUpLoadRequest
import tv.athena.http.api.MultipartBody
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.Header
import tv.athena.http.api.annotations.PartList
import tv.athena.http.api.annotations.Post
import tv.athena.http.api.annotations.PostParamMap
import tv.athena.http.api.annotations.Url

interface FileTransferApi {
    /**
     * 普通下载
     */
    @Get
    fun downloadFile(@Url url: String): IRequest<InputStream>

    /**
     * 断点续传
     */
    @Get
    fun downloadContinueFile(
        @Url
        url: String,
        @Header(key = "Range")
        range: String
    ): IRequest<InputStream>

    /**
     * 文件上传
     */
    @Post
    fun uploadFile(@Url url: String, @PartList file: List<MultipartBody>, @PostParamMap map: HashMap<String,String>): IUpLoadRequest<String>
}
