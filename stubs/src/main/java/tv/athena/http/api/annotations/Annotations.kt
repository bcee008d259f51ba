// Stand-in for the athena host library's HTTP annotations: they describe a request on an API interface.
package tv.athena.http.api.annotations

/** The method sends a GET. */
@Target(AnnotationTarget.FUNCTION)
annotation class Get

/** The method sends a POST. */
@Target(AnnotationTarget.FUNCTION)
annotation class Post

/** The parameter is the request's url. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Url

/** The parameter is the value of the request header [key]. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Header(val key: String)

/** The parameter is a list of MultipartBody, sent as file parts. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class PartList

/** The parameter is a map, sent as form fields. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class PostParamMap
