// Stand-in for the athena host library's annotation: a service implementation names the interface it serves.
package tv.athena.annotation

import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
annotation class ServiceRegister(val serviceInterface: KClass<*>)
